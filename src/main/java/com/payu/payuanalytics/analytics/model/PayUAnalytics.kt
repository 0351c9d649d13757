/*
 * Sends buffered events as a form-encoded POST with command EventAnalytics, through a singleton
 * built on BaseAnalytics. Success is judged by HTTP status. Only a 200 response deletes the buffer
 * file and resets the buffer, and any other code goes down the failure path, which only resets it.
 */
package com.payu.payuanalytics.analytics.model

import android.content.Context
import android.util.Log
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import java.net.URLEncoder

 class PayUAnalytics private constructor(
    context: Context, url: String, analyticsConfig: AnalyticsConfig,
    headers: HashMap<String, String>
) : BaseAnalytics(context, url, analyticsConfig, headers) {

    val tag = PayUAnalytics::class.simpleName
    init {
        this.analyticsFileName = PayUAnalytics::class.java.canonicalName
    }

    companion object {
        private var instance: PayUAnalytics? = null

        /**
         * Only the first call's arguments build the instance; later calls ignore theirs.
         */
        fun getInstance(
            context: Context, url: String, analyticsConfig: AnalyticsConfig,
            headers: HashMap<String, String>
        ): PayUAnalytics {
            if (instance == null) {
                synchronized(PayUAnalytics::class.java) {
                    if (instance == null) {
                        instance = PayUAnalytics(context, url, analyticsConfig, headers)
                    }
                }
            }
            return instance!!
        }
    }

    override fun getRequest(builder: Request.Builder, postData: String): Request.Builder {

        // postData is form-encoded, so an & or + inside an event reaches the server as sent.
        val data = "command=EventAnalytics&data=${URLEncoder.encode(postData, "UTF-8")}"

        builder.post(data.toRequestBody("application/x-www-form-urlencoded".toMediaTypeOrNull()))
        return builder
    }

    override fun onEventsLoggedSuccessful(response: Response) {
        // A 201 or 204 also counts as failure, since only 200 is checked.
        if (response.code == 200) {
            super.onEventsLoggedSuccessful(response)
        }else {
            Log.d(tag, "json Object doesn't have status")
            super.onEventsLoggedFailed()
        }
    }
}
