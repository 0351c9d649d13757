/*
 * Checks how AnalyticsFactory turns one AnalyticsConfig into a sender for each AnalyticsType. It
 * covers the CleverTap credential check, the URL chosen for the PayU sender and the headers handed
 * to the device sender. Senders are singletons, so each test and each URL lookup clears them
 * first. Otherwise a later factory call would return an instance built from earlier settings.
 */
package com.payu.payuanalytics.analytics.factory

import android.content.Context
import com.payu.payuanalytics.analytics.model.AnalyticsConfig
import com.payu.payuanalytics.analytics.model.AnalyticsType
import com.payu.payuanalytics.analytics.model.ClevertapAnalytics
import com.payu.payuanalytics.analytics.model.PayUAnalytics
import com.payu.payuanalytics.analytics.model.PayUDeviceAnalytics
import com.payu.payuanalytics.analytics.resetSenders
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AnalyticsFactoryTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * JUnit builds a new test instance for each test, so each test starts from a fresh config and
     * then changes it step by step.
     */
    private val config = AnalyticsConfig()

    @Before
    fun setUp() = resetSenders()

    /**
     * Clearing the singleton here makes each call read the URL worked out from the config as it
     * stands now; without it the first URL would come back on every call.
     */
    private fun payuUrl(): String {
        resetSenders()
        return AnalyticsFactory(context, config).getAnalyticsClass(AnalyticsType.PAYU_ANALYTICS).url
    }

    @Test
    fun clevertapNeedsBothCredentials() {
        config.ctAccountId = "account"
        // With only the account id set, the factory throws instead of building a sender.
        val error = assertThrows(RuntimeException::class.java) {
            AnalyticsFactory(context, config).getAnalyticsClass(AnalyticsType.CLEVERTAP)
        }
        assertEquals("Account id and passcode are required for CleverTap", error.message)

        config.ctPassCode = "pass"
        assertTrue(AnalyticsFactory(context, config).getAnalyticsClass(AnalyticsType.CLEVERTAP) is ClevertapAnalytics)
    }

    @Test
    fun payuUrlFallsBackToEndpointByProductionFlag() {
        // A string that is not a URL is replaced by an endpoint chosen by isProduction: the
        // default config gives the first endpoint and false gives the second. A real URL is kept
        // as given.
        config.urlString = "abc"
        assertEquals("https://info.analytics.example/merchant/MobileAnalytics", payuUrl())
        config.isProduction = false
        assertEquals("https://mobiletest.analytics.example/merchant/MobileAnalytics", payuUrl())
        config.urlString = "http://127.0.0.1:8080/collect"
        assertEquals("http://127.0.0.1:8080/collect", payuUrl())
        assertTrue(AnalyticsFactory(context, config).getAnalyticsClass(AnalyticsType.PAYU_ANALYTICS) is PayUAnalytics)
    }

    @Test
    fun deviceSenderGetsConfiguredHeaders() {
        // Headers set on the config reach the sender's headers map unchanged.
        config.headers["X-Merchant"] = "m1"
        val sender = AnalyticsFactory(context, config).getAnalyticsClass(AnalyticsType.PAYU_DEVICE_ANALYTICS)
        assertTrue(sender is PayUDeviceAnalytics)
        assertEquals(mapOf("X-Merchant" to "m1"), sender.headers)
    }
}
