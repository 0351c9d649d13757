/*
 * Sends one analytics payload as an HTTP POST. push logs the payload, builds a client that logs
 * all traffic, lets baseAnalytics fill in the request from postData, and passes the response back
 * to baseAnalytics. Any throwable along the way triggers onEventsLoggedFailed instead of leaving
 * push.
 */
package com.payu.payuanalytics.analytics.network

import com.payu.payuanalytics.analytics.model.BaseAnalytics
import io.ktor.client.HttpClient
import io.ktor.client.features.logging.DEFAULT
import io.ktor.client.features.logging.LogLevel
import io.ktor.client.features.logging.Logger
import io.ktor.client.features.logging.Logging
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod

class UploadTask(val baseAnalytics: BaseAnalytics, val postData: String) {


    // Logs the string in chunks of at most 4000 characters.
    fun longLog(str: String) {
        if (str.length > 4000) {
            Logger.DEFAULT.log("KMM LOG FINAL" + str.substring(0, 4000))
            // Recursing on the rest splits a 9000-character string into logs of 4000, 4000 and
            // 1000 characters.
            longLog(str.substring(4000))
        } else Logger.DEFAULT.log("KMM LOG FINAL" + str)
    }

    suspend fun push() {
        try {
            longLog(postData)
            val client = HttpClient {
                install(Logging) {
                    logger = Logger.DEFAULT
                    level = LogLevel.ALL
                }
            }
            // use closes the client and its engine once the response is handled, or on failure.
            client.use {
                val requestBuilder = baseAnalytics.getRequest(HttpRequestBuilder(), postData)
                // Setting the method after getRequest overrides any method that getRequest chose.
                requestBuilder.method = HttpMethod.Post
                val data = HttpStatement(requestBuilder, client).execute()
                baseAnalytics.handleResponse(data)
            }
        } catch (e: Throwable) {
            // Because Throwable is caught, push never throws, and a failed call reaches this
            // callback instead of handleResponse.
            baseAnalytics.onEventsLoggedFailed()
        }


    }


}
