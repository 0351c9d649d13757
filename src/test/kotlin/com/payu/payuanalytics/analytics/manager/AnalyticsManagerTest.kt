/*
 * Drives AnalyticsManager, which wraps a sender, from enqueue to upload, and checks its crash
 * handler. The manager exposes its events file name, buffer key, timer and sending flag. The tests
 * read and set these directly to put the manager in the state they need. Each test runs through
 * withManager, so the process-wide uncaught exception handler is restored even when an assertion
 * fails.
 */
package com.payu.payuanalytics.analytics.manager

import com.payu.payuanalytics.analytics.KeyStoreRule
import com.payu.payuanalytics.analytics.formData
import com.payu.payuanalytics.analytics.localSender
import com.payu.payuanalytics.analytics.utils.SecurePrefs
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

    private val context = RuntimeEnvironment.getApplication()

    /** Runs the test on a manager over a new sender, then gives back the crash handler that the manager replaced. */
    private fun withManager(test: (AnalyticsManager) -> Unit) {
        val analytics = localSender(server)
        // This is read before the manager is built, since its constructor installs its own
        // handler.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        try {
            test(AnalyticsManager(context, analytics))
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previousHandler)
        }
    }

    @Test
    fun enqueuedEventsAreUploadedInSenderFormatAndThe200DeletesThem() = withManager { manager ->
        server.enqueue(MockResponse().setResponseCode(200))
        // There are two responses: one for the first batch and one for the upload after the
        // deletion.
        server.enqueue(MockResponse().setResponseCode(200))
        // Both events arrive within the timer delay, so they travel in one batch. The non-ASCII
        // character checks that it survives the form encoding.
        manager.enqueue("""{"event":"ä"}""")
        manager.enqueue("""{"event":"b"}""")

        val batch = server.takeRequest(5, TimeUnit.SECONDS)!!.formData("EventAnalytics")
        assertEquals("""[{"event":"ä"},{"event":"b"}]""", batch)

        val file = File(context.filesDir, manager.fileName)
        // The deletion and the clearing of sending happen after the response, so the test polls
        // instead of checking at once.
        waitUntil("a 200 deletes the manager's events file and frees it") { !file.exists() && !manager.sending }
        // A next batch holding only c shows that the deleted events are not sent again.
        manager.enqueue("""{"event":"c"}""")
        assertEquals("""[{"event":"c"}]""", server.takeRequest(5, TimeUnit.SECONDS)!!.formData("EventAnalytics"))
    }

    @Test
    fun crashHandlerAddsBufferedEventsToStoredOnes() = withManager { manager ->
        manager.enqueue("""{"event":"stored"}""")
        waitUntil("the event is written") { manager.timer != null }
        manager.cancelTimer()
        // lock marks the file as taken, so the next enqueue goes to the encrypted buffer.
        manager.lock()
        manager.enqueue("""{"event":"buffered"}""")
        waitUntil("the event reaches the buffer") { SecurePrefs.getDecryptedValue(context, manager.fileName, manager.bufferKey) != null }
        // The handler then runs with sending cleared while the buffered event is still waiting.
        manager.sending = false

        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), RuntimeException("crash"))
        // The stored event is kept and the buffered one is appended after it.
        assertEquals("""[{"event":"stored"},{"event":"buffered"}]""", File(context.filesDir, manager.fileName).readText())
    }
}
