package com.payu.payuanalytics.analytics.manager

import com.payu.payuanalytics.analytics.KeyStoreRule
import com.payu.payuanalytics.analytics.localSender
import com.payu.payuanalytics.analytics.waitUntil
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AnalyticsManagerTest {
    @get:Rule
    val server = MockWebServer()

    @get:Rule
    val keyStore = KeyStoreRule()

    @Test
    fun enqueuedEventsAreUploadedInSenderFormatAndThe200DeletesThem() {
        val analytics = localSender(server)
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        try {
            server.enqueue(MockResponse().setResponseCode(200))
            server.enqueue(MockResponse().setResponseCode(200))
            val context = RuntimeEnvironment.getApplication()
            val manager = AnalyticsManager(context, analytics)
            manager.enqueue("""{"event":"a"}""")
            // Each enqueue writes on its own thread: two at once may leave two timers running.
            waitUntil("the first event is written") { manager.timer != null }
            manager.enqueue("""{"event":"b"}""")

            val body = server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8()
            assertEquals("""command=EventAnalytics&data=[{"event":"a"},{"event":"b"}]""", body)

            val file = File(context.filesDir, manager.fileName)
            waitUntil("a 200 deletes the manager's events file and frees it") { !file.exists() && !manager.sending }
            manager.enqueue("""{"event":"c"}""")
            assertEquals("""command=EventAnalytics&data=[{"event":"c"}]""", server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler)
        }
    }
}
