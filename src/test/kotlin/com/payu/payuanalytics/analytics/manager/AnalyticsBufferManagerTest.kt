/*
 * Exercises the buffer manager's fallback while its events file is locked. Events then go to an
 * encrypted buffer in SecurePrefs, keyed by the manager's fileName and bufferKey. They are merged
 * into the file later, either by the next write after the lock is released or by the crash
 * handler. The tests hold the lock themselves through acquireFileLock, so the fallback is taken on
 * purpose.
 */
package com.payu.payuanalytics.analytics.manager

import android.content.Context
import com.payu.payuanalytics.analytics.KeyStoreRule
import com.payu.payuanalytics.analytics.bufferManager
import com.payu.payuanalytics.analytics.formData
import com.payu.payuanalytics.analytics.localSender
import com.payu.payuanalytics.analytics.utils.SecurePrefs
import com.payu.payuanalytics.analytics.waitUntil
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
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
class AnalyticsBufferManagerTest {
    @get:Rule
    val server = MockWebServer()

    @get:Rule
    val keyStore = KeyStoreRule()

    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * Holding the file lock from the start makes every log in the test miss the file and land in
     * the buffer.
     */
    private fun busyManager() = localSender(server).bufferManager.apply { acquireFileLock() }

    /**
     * This returns null once the buffer has been merged and cleared.
     */
    private fun AnalyticsBufferManager.buffered() = SecurePrefs.getDecryptedValue(context, fileName, bufferKey)

    @Test
    fun eventsLoggedWhileFileIsHeldAreBufferedThenMerged() {
        val manager = busyManager()
        manager.baseAnalytics.log("""{"event":"buffered"}""")
        waitUntil("the event reaches the buffer") { manager.buffered() == """[{"event":"buffered"}]""" }
        // The buffered event has not touched the file.
        assertFalse(File(context.filesDir, manager.fileName).exists())

        manager.releaseFileLock()
        server.enqueue(MockResponse().setResponseCode(200))
        // After the release, this write puts the new event in the file and then appends the
        // buffered one, which is why the new event comes first in the batch.
        manager.baseAnalytics.log("""{"event":"file"}""")
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("""[{"event":"file"},{"event":"buffered"}]""", request.formData("EventAnalytics"))
        assertNull(manager.buffered())
    }

    @Test
    fun crashHandlerAddsBufferToStoredEventsBeforePassingTheCrashOn() {
        val analytics = localSender(server)
        analytics.log("""{"event":"stored"}""")
        // A flush timer exists only once the event is in the file. Cancelling it keeps an upload
        // from deleting that file before the crash.
        waitUntil("the event is written") { analytics.bufferManager.flushTimer != null }
        analytics.cancelTimer()
        val manager = analytics.bufferManager.apply { acquireFileLock() }
        analytics.log("""{"event":"buffered"}""")
        waitUntil("the event reaches the buffer") { manager.buffered() != null }

        // Calling the installed default handler directly runs the merge on this thread. The file
        // contents come first, the buffered events follow, and the buffer is emptied.
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), RuntimeException("crash"))
        assertEquals("""[{"event":"stored"},{"event":"buffered"}]""", File(context.filesDir, manager.fileName).readText())
        assertNull(manager.buffered())
        manager.releaseFileLock()
    }
}
