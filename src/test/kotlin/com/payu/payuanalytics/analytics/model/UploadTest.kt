/*
 * Tests the senders end to end against a local HTTP server: what each one puts on the wire, and
 * when the events file is deleted or kept. Each sender uploads 200 ms after the last logged event,
 * so events logged back to back share one batch. Deletion happens in the response callback, after
 * the request is recorded, so the tests wait on awaitFree before checking the file or logging
 * more. A file kept after a failed response is sent again in the next batch, merged with the new
 * events.
 */
package com.payu.payuanalytics.analytics.model

import android.content.Context
import com.payu.payuanalytics.analytics.KeyStoreRule
import com.payu.payuanalytics.analytics.awaitFree
import com.payu.payuanalytics.analytics.bufferManager
import com.payu.payuanalytics.analytics.formData
import com.payu.payuanalytics.analytics.localSender
import com.payu.payuanalytics.analytics.resetSenders
import com.payu.payuanalytics.analytics.waitUntil
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class UploadTest {
    @get:Rule
    val server = MockWebServer()

    @get:Rule
    val keyStore = KeyStoreRule()

    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Every sender built from this config shares the header, so it should appear on each upload.
     */
    private val config = AnalyticsConfig().apply { headers["X-Merchant"] = "m1" }

    private fun sender(type: AnalyticsType) = localSender(server, type, config)

    private fun eventsFile(sender: BaseAnalytics) = File(context.filesDir, sender.bufferManager.fileName)

    /**
     * The !! fails the test when no request arrives within five seconds.
     */
    private fun nextRequest(): RecordedRequest = server.takeRequest(5, TimeUnit.SECONDS)!!

    @Test
    fun eventAnalyticsUploadsBatchAndDeletesFileOnlyOn200() {
        val analytics = sender(AnalyticsType.PAYU_ANALYTICS)
        server.enqueue(MockResponse().setResponseCode(200))
        analytics.log("""{"event":"a"}""")
        // The plus sign would turn into a space if the batch were not URL-encoded.
        analytics.log("""{"event":"1+1"}""")

        val request = nextRequest()
        assertEquals("POST", request.method)
        // Only the media type before any charset parameter is compared, since OkHttp may add a
        // charset.
        assertEquals("application/x-www-form-urlencoded", request.getHeader("Content-Type")?.substringBefore(";"))
        assertEquals("m1", request.getHeader("X-Merchant"))
        assertEquals("""[{"event":"a"},{"event":"1+1"}]""", request.formData("EventAnalytics"))
        analytics.bufferManager.awaitFree()
        assertFalse("a 200 deletes the events file", eventsFile(analytics).exists())

        // The 500 keeps c in the file, and the 200 answers the retry.
        server.enqueue(MockResponse().setResponseCode(500))
        server.enqueue(MockResponse().setResponseCode(200))
        analytics.log("""{"event":"c"}""")
        assertEquals("""[{"event":"c"}]""", nextRequest().formData("EventAnalytics"))
        analytics.bufferManager.awaitFree()
        // d is sent together with the kept c, in file order.
        analytics.log("""{"event":"d"}""")
        assertEquals("""[{"event":"c"},{"event":"d"}]""", nextRequest().formData("EventAnalytics"))
    }

    @Test
    fun sendersBuiltFromOneConfigUploadOnlyTheirOwnEvents() {
        // These are built through getInstance instead of localSender, because localSender clears
        // every singleton and the first sender would be lost.
        resetSenders()
        val payu = PayUAnalytics.getInstance(context, server.url("/events").toString(), config, config.headers)
        val device = PayUDeviceAnalytics.getInstance(context, server.url("/device").toString(), config, config.headers)
        payu.timerDelay = 200
        device.timerDelay = 200
        // One body suits both senders: PayUAnalytics needs a 200, which is the default code, and
        // the device sender needs a status key.
        repeat(2) { server.enqueue(MockResponse().setBody("""{"status":1}""")) }
        payu.log("""{"event":"open"}""")
        device.log("""{"txnid":"Z9"}""")

        // The two uploads run on their own timers, so their order is not fixed and they are
        // matched by path.
        val requests = List(2) { nextRequest() }.associateBy { it.path }
        assertEquals("""[{"event":"open"}]""", requests["/events"]!!.formData("EventAnalytics"))
        assertEquals("""[{"txnid":"Z9"}]""", requests["/device"]!!.formData("DeviceAnalytics"))
    }

    @Test
    fun clevertapPostsJsonWithCredentials() {
        // The credentials must be set before the upload, because getRequest reads both with !!
        // when it builds the request.
        config.ctAccountId = "account"
        config.ctPassCode = "pass"
        resetSenders()
        val clevertap = ClevertapAnalytics.getInstance(context, server.url("/upload").toString(), config, config.headers)
        clevertap.timerDelay = 200
        server.enqueue(MockResponse().setResponseCode(200))
        clevertap.log("""{"event":"a"}""")

        val request = nextRequest()
        assertEquals("account", request.getHeader("X-CleverTap-Account-Id"))
        assertEquals("pass", request.getHeader("X-CleverTap-Passcode"))
        assertEquals("application/json", request.getHeader("Content-Type")?.substringBefore(";"))
        // The batch array sits under key d in a JSON object.
        assertEquals("""{"d":[{"event":"a"}]}""", request.body.readUtf8())
    }

    @Test
    fun deviceAnalyticsDropsRepeatedTxnidAndNeedsStatusToDelete() {
        val device = sender(AnalyticsType.PAYU_DEVICE_ANALYTICS)
        server.enqueue(MockResponse().setBody("""{"status":1}"""))
        device.log("""{"txnid":"T1"}""")
        // The second T1 is dropped because it matches the stored txnid. T+2 also checks that a
        // plus survives the encoding.
        device.log("""{"txnid":"T1"}""")
        device.log("""{"txnid":"T+2"}""")
        assertEquals("""[{"txnid":"T1"},{"txnid":"T+2"}]""", nextRequest().formData("DeviceAnalytics"))
        device.bufferManager.awaitFree()
        assertFalse("a status response deletes the events file", eventsFile(device).exists())

        // Neither a response without status nor one that is not JSON deletes the file; both free it.
        server.enqueue(MockResponse().setBody("""{"msg":"no status"}"""))
        server.enqueue(MockResponse().setBody("not json"))
        server.enqueue(MockResponse().setBody("""{"status":1}"""))
        // T3 is answered with no status and T4 with a non-JSON body. Each answer keeps the file,
        // so T5's batch carries all three.
        for (txnid in listOf("T3", "T4")) {
            device.log("""{"txnid":"$txnid"}""")
            nextRequest()
            device.bufferManager.awaitFree()
        }
        device.log("""{"txnid":"T5"}""")
        assertEquals("""[{"txnid":"T3"},{"txnid":"T4"},{"txnid":"T5"}]""", nextRequest().formData("DeviceAnalytics"))
    }

    @Test
    fun cancelTimerStopsPendingUpload() {
        val analytics = sender(AnalyticsType.PAYU_ANALYTICS)
        analytics.log("""{"event":"a"}""")
        // Waiting makes sure the timer exists before it is cancelled.
        waitUntil("the upload is scheduled") { analytics.bufferManager.flushTimer != null }
        analytics.cancelTimer()

        // No request arrives within a second, so the cancelled timer did not fire. The event stays
        // in the file as a one-element JSON array.
        assertNull(server.takeRequest(1, TimeUnit.SECONDS))
        assertEquals("""[{"event":"a"}]""", eventsFile(analytics).readText())
    }
}
