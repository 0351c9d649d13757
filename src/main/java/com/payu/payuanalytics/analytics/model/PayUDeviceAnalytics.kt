/*
 * Sends device analytics as a form-encoded POST with command DeviceAnalytics, through a singleton
 * on BaseAnalytics. log drops repeat events for the same transaction. It reads the last txnid kept
 * by SecurePrefs, and only when the new one differs does it write that id with
 * SecurePrefs and pass the data to the base buffer. A response counts as delivered only when
 * its body is JSON with a status key.
 */
package com.payu.payuanalytics.analytics.model

import android.content.Context
import com.payu.payuanalytics.analytics.utils.SecurePrefs
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.net.URLEncoder

class PayUDeviceAnalytics private constructor(
    context: Context,
    url: String,
    analyticsConfig: AnalyticsConfig,
    headers: HashMap<String, String>
) : BaseAnalytics(context, url, analyticsConfig, headers) {

    init {
        this.analyticsFileName = PayUDeviceAnalytics::class.java.canonicalName
    }

    companion object {
        private var instance: PayUDeviceAnalytics? = null

        /**
         * The first call's arguments win; later ones are ignored.
         */
        fun getInstance(
            context: Context, url: String, analyticsConfig: AnalyticsConfig,
            headers: HashMap<String, String>
        ): PayUDeviceAnalytics {
            if (instance == null) {
                synchronized(PayUDeviceAnalytics::class.java) {
                    if (instance == null) {
                        instance = PayUDeviceAnalytics(context, url, analyticsConfig, headers)
                    }
                }
            }
            return instance!!
        }
    }

    override fun getRequest(builder: Request.Builder, postData: String): Request.Builder {
        // This matches the PayUAnalytics format apart from the command name.
        val data = "command=DeviceAnalytics&data=${URLEncoder.encode(postData, "UTF-8")}"
        builder.post(data.toRequestBody("application/x-www-form-urlencoded".toMediaTypeOrNull()))
        return builder
    }

    override fun log(eventData: String) {
        // fetching txn id from the received string
        var txnId = ""
        try {
            // Non-JSON data or a missing txnid key throws here, leaving txnId at its initial value
            // and falling through to the comparison.
            val jsonData = JSONObject(eventData)
            txnId = jsonData.getString("txnid")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // checking existing txn id with new one
        var isNewTxn = false
        try {
            // Example: with T1 stored, an incoming txnid T1 drops the event, while T2 is stored
            // and then logged.
            isNewTxn = txnId != SecurePrefs.getDecryptedValue(context, "analytics_buffer_key", "payu_merchant_txnid")
        } catch (e: JSONException) {
            e.printStackTrace()
        }

        // The txnid is saved before enqueueing, so a later call with the same id is dropped even
        // if this upload fails.
        if (isNewTxn) {
            SecurePrefs.putEncryptedValue(context, "analytics_buffer_key", "payu_merchant_txnid", txnId)
            super.log(eventData)
        }

    }

    override fun onEventsLoggedSuccessful(response: Response) {
        //parsing response to get the success value
        val responseBody = response.body
        // Calling string() consumes the body. Without a status key, or with a body that is not JSON,
        // the file is kept and freed, as on failure.
        val hasStatus = try {
            responseBody != null && JSONObject(responseBody.string()).has("status")
        } catch (e: Exception) {
            false
        }
        if (hasStatus) {
            super.onEventsLoggedSuccessful(response)
        } else {
            super.onEventsLoggedFailed()
        }

    }
}
