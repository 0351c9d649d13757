/*
 * Decodes the two response models with kotlinx.serialization. AnalyticsResponse takes status and
 * msg, both of which may be null. ClevertapResponse keeps its unprocessed entries as raw JSON
 * elements.
 */
package com.payu.payuanalytics.analytics.model

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Test

class ResponseDecodingTest {
    @Test
    fun analyticsResponseDecodesValuesAndExplicitNulls() {
        assertEquals(AnalyticsResponse(1, "ok"), Json.decodeFromString<AnalyticsResponse>("""{"status":1,"msg":"ok"}"""))
        // Explicit nulls decode to nulls instead of failing.
        assertEquals(AnalyticsResponse(null, null), Json.decodeFromString<AnalyticsResponse>("""{"status":null,"msg":null}"""))
    }

    @Test
    fun clevertapResponseKeepsUnprocessedEntriesOfAnyShape() {
        val response = Json.decodeFromString<ClevertapResponse>(
            """{"status":"partial","processed":1,"unprocessed":[{"error":"bad"},"raw",3]}"""
        )
        assertEquals("partial", response.status)
        assertEquals(1, response.processed)
        // Entries keep their own shape, so a bare string stays a JSON primitive among objects and
        // numbers.
        assertEquals(JsonPrimitive("raw"), response.unprocessed!![1])
        assertEquals(3, response.unprocessed!!.size)
        assertEquals(ClevertapResponse(null, null, null),
            Json.decodeFromString<ClevertapResponse>("""{"status":null,"processed":null,"unprocessed":null}"""))
    }
}
