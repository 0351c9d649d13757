package com.payu.payuanalytics.analytics.manager

import com.payu.payuanalytics.analytics.KeyStoreRule
import com.payu.payuanalytics.analytics.localSender
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AnalyticsManagerTest {
    @get:Rule
    val server = MockWebServer()

    @get:Rule
    val keyStore = KeyStoreRule()

    @Test
    fun enqueuedEventsAreUploadedInSenderFormat() {
        val analytics = localSender(server)
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        try {
            server.enqueue(MockResponse().setResponseCode(200))
            val manager = AnalyticsManager(RuntimeEnvironment.getApplication(), analytics)
            manager.enqueue("""{"event":"a"}""")
            manager.enqueue("""{"event":"b"}""")

            val body = server.takeRequest(5, TimeUnit.SECONDS)!!.body.readUtf8()
            assertEquals("command=EventAnalytics&data=", body.substringBefore("["))
            assertEquals(setOf("""{"event":"a"}""", """{"event":"b"}"""),
                body.substringAfter("[").removeSuffix("]").replace("},{", "}\n{").lines().toSet())
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler)
        }
    }
}
