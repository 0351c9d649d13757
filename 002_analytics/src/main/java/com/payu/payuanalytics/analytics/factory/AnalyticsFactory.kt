/*
 * Picks the analytics implementation for a requested AnalyticsType and returns its instance, built
 * from the context, a base URL and the shared AnalyticsConfig. CleverTap needs an account id and
 * passcode and is given a fixed upload URL. Both PayU types get their URL from resolveUrl, which
 * prefers a valid configured URL over a built-in production or test address.
 */
package com.payu.payuanalytics.analytics.factory

import android.content.Context
import android.webkit.URLUtil
import com.payu.payuanalytics.R
import com.payu.payuanalytics.analytics.model.AnalyticsConfig
import com.payu.payuanalytics.analytics.model.AnalyticsType
import com.payu.payuanalytics.analytics.model.BaseAnalytics
import com.payu.payuanalytics.analytics.model.ClevertapAnalytics
import com.payu.payuanalytics.analytics.model.PayUAnalytics
import com.payu.payuanalytics.analytics.model.PayUDeviceAnalytics

class AnalyticsFactory @JvmOverloads constructor(val context: Context,
                                                 var analyticsConfig: AnalyticsConfig = AnalyticsConfig()) {

    fun getAnalyticsClass(type: AnalyticsType): BaseAnalytics {
        return when (type) {
            AnalyticsType.CLEVERTAP -> {
                // A null or empty id or passcode throws a RuntimeException with a localized
                // message before any instance is requested.
                if(analyticsConfig.ctAccountId.isNullOrEmpty() || analyticsConfig.ctPassCode.isNullOrEmpty()){
                    throw RuntimeException(context.getString(R.string.account_id_and_passcode_is_required_for_clevertap))
                }
                ClevertapAnalytics.getInstance(context, "https://in.api.clevertap.com/1/upload", analyticsConfig)
            }
            AnalyticsType.PAYU -> {
                val baseUrl = resolveUrl()
                PayUAnalytics.getInstance(context, baseUrl, analyticsConfig)
            }
            AnalyticsType.PAYU_ENCRYPTED -> {
                val baseUrl = resolveUrl()
                PayUDeviceAnalytics.getInstance(context, baseUrl, analyticsConfig)
            }
        }
    }

    private fun resolveUrl(): String {
        // A configured urlString such as "not a url" fails URLUtil.isValidUrl and falls through to
        // the choice made by isProduction.
        val baseUrl: String = if(!analyticsConfig.urlString.isNullOrEmpty() && URLUtil.isValidUrl(analyticsConfig.urlString)){
            // The check above already rules out null, so the elvis fallback only satisfies the
            // nullable type.
            analyticsConfig.urlString ?: ""
        } else {
            if (analyticsConfig.isProduction) {
                "https://info.analytics.example/merchant/MobileAnalytics"
            } else {
                "https://mobiletest.analytics.example/merchant/MobileAnalytics"
            }
        }
        return baseUrl
    }
}
