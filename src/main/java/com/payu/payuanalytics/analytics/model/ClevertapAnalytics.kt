/*
 * Builds CleverTap upload requests for buffered events, as a process-wide singleton on top of
 * BaseAnalytics. getInstance creates the one instance on the first call. getRequest then adds
 * account id and passcode headers from the config and wraps the buffered JSON array under key "d"
 * in a JSON POST body.
 */
package com.payu.payuanalytics.analytics.model

import android.content.Context
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ClevertapAnalytics private constructor(
    context: Context,
    url: String,
    analyticsConfig: AnalyticsConfig,
    headers: HashMap<String, String>
) : BaseAnalytics(context, url, analyticsConfig, headers) {

    init {
        this.analyticsFileName = ClevertapAnalytics::class.java.canonicalName
    }

    companion object {

        private var instance: ClevertapAnalytics? = null

        /**
         * Double-checked locking: only the first call's arguments are used, and later calls return
         * that instance and ignore their own.
         */
        fun getInstance(
            context: Context, url: String, analyticsConfig: AnalyticsConfig,
            headers: HashMap<String, String>
        ): ClevertapAnalytics {
            if (instance == null) {
                synchronized(ClevertapAnalytics::class.java) {
                    if (instance == null) {
                        instance =
                            ClevertapAnalytics(context, url, analyticsConfig, headers)
                    }
                }
            }
            return instance!!
        }
    }

    override fun getRequest(builder: Request.Builder, postData: String): Request.Builder {
        // Both ctAccountId and ctPassCode must be set beforehand, or !! throws
        // NullPointerException.
        builder.addHeader("X-CleverTap-Account-Id", analyticsConfig.ctAccountId!!)
        builder.addHeader("X-CleverTap-Passcode", analyticsConfig.ctPassCode!!)

        val finalJsonObject = JSONObject()
        try {
            // Example: postData [{"a":1}] becomes the body {"d":[{"a":1}]}.
            finalJsonObject.put("d", JSONArray(postData))
        } catch (e: JSONException) {
            // malformed post data is sent as an empty object
        }

        builder.post(finalJsonObject.toString().toRequestBody("application/json".toMediaTypeOrNull()))

        return builder
    }
}
