/*
 * Base class for analytics senders: each event passed to log is saved by an AnalyticsFileBuffer,
 * which is built with this object as its OnEventsLogListener. When an upload succeeds, the
 * buffered file is deleted and the buffer is asked to reschedule. A failed upload does nothing
 * here. By default, getRequest returns the builder unchanged.
 */
package com.payu.payuanalytics.analytics.model

import android.content.Context
import com.payu.payuanalytics.analytics.listener.OnEventsLogListener
import com.payu.payuanalytics.analytics.manager.AnalyticsFileBuffer
import com.payu.payuanalytics.analytics.utils.PayUAnalyticsConstant
import okhttp3.Request
import okhttp3.Response

abstract class BaseAnalytics(
    val context: Context,
    val url: String,
    val analyticsConfig: AnalyticsConfig
) : OnEventsLogListener {

    var analyticsFileName: String? = BaseAnalytics::class.java.canonicalName
    var timerDelay: Long = PayUAnalyticsConstant.PA_TIMER_DELAY

    /**
     * Built during construction with this object passed in, so the listener callbacks below
     * receive the buffer's upload results.
     */
    private val manager: AnalyticsFileBuffer = AnalyticsFileBuffer(context, this)

    open fun getRequest(builder: Request.Builder, postData: String): Request.Builder {
        return builder
    }

    open fun log(eventData: String) = manager.save(eventData)

    open fun cancelTimer() = manager.cancelTimer()

    override fun onEventsLoggedSuccessful(response: Response) {
        // remove file from context file directory
        manager.context?.deleteFile(manager.fileName)
        // Runs after the delete, so the next scheduled pass cannot find the file that was just
        // sent.
        manager.rescheduleIfPending()
    }

    override fun onEventsLoggedFailed() {
    }
}
