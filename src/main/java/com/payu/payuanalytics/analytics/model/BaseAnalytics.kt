/*
 * Shared base for the analytics senders: log hands each event string to an AnalyticsBufferManager
 * that reports back to this object as its listener. Subclasses shape the outgoing request in
 * getRequest. Success deletes the buffer file and resets the buffer, while failure only resets it.
 */
package com.payu.payuanalytics.analytics.model

import android.content.Context
import com.payu.payuanalytics.analytics.listener.OnEventsLogListener
import com.payu.payuanalytics.analytics.manager.AnalyticsBufferManager
import com.payu.payuanalytics.analytics.utils.PayUAnalyticsConstant
import okhttp3.Request
import okhttp3.Response

abstract class BaseAnalytics constructor(
    val context: Context,
    val url: String,
    val analyticsConfig: AnalyticsConfig,
    val headers: HashMap<String, String>
) : OnEventsLogListener {
    var analyticsFileName: String? = javaClass.canonicalName
    var timerDelay: Long = PayUAnalyticsConstant.PA_TIMER_DELAY
    private val eventLogBuffer: AnalyticsBufferManager = AnalyticsBufferManager(context, this)

    /**
     * The default leaves the builder unchanged; subclasses override it to attach headers and a
     * POST body built from postData.
     */
    open fun getRequest(builder: Request.Builder, postData: String): Request.Builder {
        return builder
    }

    open fun log(eventData: String) {
        eventLogBuffer.enqueueMessage(eventData)
    }

    /**
     * The timerCancelled flag makes repeat calls do nothing once the timer has been cancelled.
     */
    open fun cancelTimer() {
        val timer = eventLogBuffer.flushTimer
        if (timer != null && !eventLogBuffer.timerCancelled) {
            timer.cancel()
            eventLogBuffer.flushTimer?.purge()
            eventLogBuffer.timerCancelled = true
        }
    }

    override fun onEventsLoggedSuccessful(response: Response) {
        // the buffered events were delivered, so their file is removed
        eventLogBuffer.context?.deleteFile(eventLogBuffer.fileName)
        eventLogBuffer.rescheduleIfPending()
    }

    /**
     * Unlike the success path, the buffer file is kept.
     */
    override fun onEventsLoggedFailed() {
        eventLogBuffer.rescheduleIfPending()
    }
}
