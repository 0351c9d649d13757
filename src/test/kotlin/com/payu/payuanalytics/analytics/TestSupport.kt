package com.payu.payuanalytics.analytics

import com.payu.payuanalytics.analytics.model.ClevertapAnalytics
import com.payu.payuanalytics.analytics.model.PayUAnalytics
import com.payu.payuanalytics.analytics.model.PayUDeviceAnalytics
import com.payu.payuanalytics.stubs.AndroidKeyStoreProvider
import org.junit.rules.ExternalResource
import java.security.Security

/** Each sender is a process-wide singleton: clear them so that a test builds its own. */
fun resetSenders() {
    for (type in listOf(ClevertapAnalytics::class.java, PayUAnalytics::class.java, PayUDeviceAnalytics::class.java)) {
        type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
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
