/*
 * Builds the analytics sender for a requested type from a shared AnalyticsConfig. The CleverTap
 * branch requires an account id and a pass code. The two PayU branches pick an endpoint from the
 * configured URL or the production flag. Every branch passes the context, the config and a header
 * map to the chosen class's getInstance.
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

/**
 * analyticsConfig is a var, so each getAnalyticsClass call reads whatever config is set at that
 * moment.
 */
class AnalyticsFactory @JvmOverloads constructor(val context: Context, var analyticsConfig: AnalyticsConfig = AnalyticsConfig()) {

    fun getAnalyticsClass(type: AnalyticsType): BaseAnalytics =
            when (type) {
               AnalyticsType.CLEVERTAP -> {
                    // Both CleverTap credentials must be non-null and non-empty; if either is
                    // missing, a RuntimeException with a localized message is thrown instead of
                    // returning.
                    if (!analyticsConfig.ctAccountId.isNullOrEmpty() && !analyticsConfig.ctPassCode.isNullOrEmpty()) {
                        // The configured header map itself is passed on when it has entries; an
                        // empty one is replaced by a fresh HashMap.
                        val headerMap: HashMap<String, String> =
                            if (analyticsConfig.headers.isNotEmpty()) analyticsConfig.headers else HashMap()
                        ClevertapAnalytics.getInstance(context, "https://in.api.clevertap.com/1/upload", analyticsConfig, headerMap)
                    } else {
                        throw RuntimeException(context.getString(R.string.account_id_and_passcode_is_required_for_clevertap))
                    }
                }
                AnalyticsType.PAYU_ANALYTICS -> {
                    // The configured URL is used only if it is non-empty and URLUtil accepts it;
                    // e.g. urlString "abc" fails the check, so with isProduction true the
                    // production endpoint is chosen.
                    val url = if (analyticsConfig.urlString.isNullOrEmpty()
                            || !URLUtil.isValidUrl(analyticsConfig.urlString)
                    ) {
                        if (analyticsConfig.isProduction) {
                            "https://info.analytics.example/merchant/MobileAnalytics"
                        } else {
                            "https://mobiletest.analytics.example/merchant/MobileAnalytics"
                        }
                    } else {
                        analyticsConfig.urlString ?: ""
                    }

                    val headerMap: HashMap<String, String> =
                        if (analyticsConfig.headers.isNotEmpty()) analyticsConfig.headers else HashMap()

                    PayUAnalytics.getInstance(context, url, analyticsConfig, headerMap)
                }
                // Resolves the URL and headers exactly as the PAYU branch does and differs only in
                // the class it builds.
                AnalyticsType.PAYU_DEVICE_ANALYTICS -> {
                    val url = if (analyticsConfig.urlString.isNullOrEmpty()
                            || !URLUtil.isValidUrl(analyticsConfig.urlString)
                    ) {
                        if (analyticsConfig.isProduction) {
                            "https://info.analytics.example/merchant/MobileAnalytics"
                        } else {
                            "https://mobiletest.analytics.example/merchant/MobileAnalytics"
                        }
                    } else {
                        analyticsConfig.urlString ?: ""
                    }

                    val headerMap: HashMap<String, String> =
                        if (analyticsConfig.headers.isNotEmpty()) analyticsConfig.headers else HashMap()

                    PayUDeviceAnalytics.getInstance(context, url, analyticsConfig, headerMap)
                }
            }
}
