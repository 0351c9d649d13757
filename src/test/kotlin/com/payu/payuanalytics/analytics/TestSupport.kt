package com.payu.payuanalytics.analytics

import com.payu.payuanalytics.analytics.model.ClevertapAnalytics
import com.payu.payuanalytics.analytics.model.PayUAnalytics
import com.payu.payuanalytics.analytics.model.PayUDeviceAnalytics

/** Each sender is a process-wide singleton: clear them so that a test builds its own. */
fun resetSenders() {
    for (type in listOf(ClevertapAnalytics::class.java, PayUAnalytics::class.java, PayUDeviceAnalytics::class.java)) {
        type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
}
