/*
 * Sends one analytics payload as an asynchronous JSON POST and reports the result to a listener.
 * postEvents builds the request from the analytics object's URL and headers, passes the builder to
 * that object's getRequest for final shaping, and enqueues it. LogCallback then routes a transport
 * failure or any HTTP response back to the listener.
 */
package com.payu.payuanalytics.analytics.network

import android.util.Log
import com.payu.payuanalytics.analytics.listener.OnEventsLogListener
import com.payu.payuanalytics.analytics.model.BaseAnalytics
import com.payu.payuanalytics.analytics.utils.PayUAnalyticsConstant
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Response
import java.io.IOException

internal class EventLogPoster(
    private val analytics: BaseAnalytics,
    private val postData: String,
    private val listener: OnEventsLogListener
) {

    internal fun postEvents() {

        val client = OkHttpClient()
        val body =
            postData.toRequestBody(PayUAnalyticsConstant.PA_CONTENT_TYPE_JSON.toMediaTypeOrNull())

        val builder = Request.Builder().url(analytics.url).post(body)
        for ((key, value) in analytics.headers) {
            builder.addHeader(key, value)
        }

        // getRequest receives the builder with URL, JSON body and headers already set, along with
        // the raw payload; whatever builder it returns is the one that gets sent.
        client.newCall(analytics.getRequest(builder, postData).build()).enqueue(LogCallback())
    }

    private inner class LogCallback : Callback {

        override fun onFailure(call: Call, e: IOException) {
            Log.d(LogCallback::class.java.simpleName, "kibana log onFailure")
            listener.onEventsLoggedFailed()
        }

        override fun onResponse(call: Call, response: Response) {
            Log.d(
                LogCallback::class.java.simpleName,
                "kibana log onResponse " + response.isSuccessful
            )
            // Every completed response lands here whatever its status code, so the listener has to
            // check isSuccessful itself.
            listener.onEventsLoggedSuccessful(response)
        }

    }

}
