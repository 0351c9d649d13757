/*
 * Serializable record of a text status, a processed count, and unprocessed entries kept as an
 * undecoded JSON array.
 */
package com.payu.payuanalytics.analytics.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonArray

@Serializable
data class ClevertapResponse(
    val status : String?,
    val processed : Int?,
    val unprocessed : JsonArray?
)
