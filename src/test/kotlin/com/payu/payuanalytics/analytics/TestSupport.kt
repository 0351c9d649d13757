package com.payu.payuanalytics.analytics

import com.payu.payuanalytics.analytics.factory.AnalyticsFactory
import com.payu.payuanalytics.analytics.manager.AnalyticsBufferManager
import com.payu.payuanalytics.analytics.model.AnalyticsConfig
import com.payu.payuanalytics.analytics.model.AnalyticsType
import com.payu.payuanalytics.analytics.model.BaseAnalytics
import com.payu.payuanalytics.analytics.model.ClevertapAnalytics
import com.payu.payuanalytics.analytics.model.PayUAnalytics
import com.payu.payuanalytics.analytics.model.PayUDeviceAnalytics
import com.payu.payuanalytics.stubs.AndroidKeyStoreProvider
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.rules.ExternalResource
import org.robolectric.RuntimeEnvironment
import java.net.URLDecoder
import java.security.Security
import kotlin.concurrent.thread

/** Each sender is a process-wide singleton: clear them so that a test builds its own. */
fun resetSenders() {
    for (type in listOf(ClevertapAnalytics::class.java, PayUAnalytics::class.java, PayUDeviceAnalytics::class.java)) {
        type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
}

/** A new sender built by the factory, as a host app builds it, that uploads to the local server 200 ms after the last event. */
fun localSender(server: MockWebServer, type: AnalyticsType = AnalyticsType.PAYU_ANALYTICS, config: AnalyticsConfig = AnalyticsConfig()): BaseAnalytics {
    resetSenders()
    config.urlString = server.url("/collect").toString()
    return AnalyticsFactory(RuntimeEnvironment.getApplication(), config).getAnalyticsClass(type).apply { timerDelay = 200 }
}

/** Registers a fresh Android Keystore stand-in for one test and removes it, keys and all, afterwards. */
class KeyStoreRule : ExternalResource() {
    override fun before() {
        Security.addProvider(AndroidKeyStoreProvider())
    }

    override fun after() {
        Security.removeProvider("AndroidKeyStore")
    }
}

/** The buffer manager that a sender builds for itself. */
val BaseAnalytics.bufferManager: AnalyticsBufferManager
    get() = BaseAnalytics::class.java.getDeclaredField("eventLogBuffer").apply { isAccessible = true }.get(this) as AnalyticsBufferManager

/** Polls, for up to five seconds, until the condition holds. */
fun waitUntil(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 5000
    while (!condition() && System.currentTimeMillis() < end) Thread.sleep(20)
    assertTrue(what, condition())
}

/** Waits, for up to five seconds, until the upload in flight has freed the events file. */
fun AnalyticsBufferManager.awaitFree() {
    val waiter = thread(isDaemon = true) { awaitFileLock() }
    waiter.join(5000)
    assertFalse("the events file is still held", waiter.isAlive)
}

/** The batch that a form-encoded upload carries under its command, read as the collector's form parser reads it. */
fun RecordedRequest.formData(command: String): String {
    val form = body.readUtf8()
    assertEquals("command=$command", form.substringBefore("&"))
    return URLDecoder.decode(form.substringAfter("&data="), "UTF-8")
}
