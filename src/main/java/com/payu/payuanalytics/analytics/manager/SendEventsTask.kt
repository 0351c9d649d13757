/*
 * Runs on a timer to upload buffered analytics events. run takes the manager's file lock and reads
 * the stored file only when a network is up. It hands the result to sendEvents, which merges in
 * events from SecurePrefs under bufferLock before sending them with EventLogPoster.
 */
package com.payu.payuanalytics.analytics.manager

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import com.payu.payuanalytics.analytics.network.EventLogPoster
import com.payu.payuanalytics.analytics.utils.SecurePrefs
import org.json.JSONArray
import java.util.TimerTask

class SendEventsTask(private val bufferManager: AnalyticsBufferManager) : TimerTask() {

    override fun run() {
        // Waits for any current holder before taking the lock. Without a network or context the
        // lock is released at once, but on the send path this task leaves it held.
        bufferManager.awaitFileLock()
        bufferManager.acquireFileLock()
        val context = bufferManager.context
        if ((bufferManager.context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager)?.activeNetworkInfo?.isConnectedOrConnecting == true && context != null) {
            val storedEvents = try {
                AnalyticsBufferManager.readFile(context, bufferManager.fileName)
            } catch (e: Throwable) {
                // The buffered events are still sent before the read error propagates
                sendEvents(null)
                throw e
            }
            sendEvents(storedEvents)
        } else {
            bufferManager.releaseFileLock()
        }
    }

    private fun sendEvents(storedEvents: String?) {
        try {
            var events = if (!storedEvents.isNullOrEmpty()) JSONArray(storedEvents) else JSONArray()
            // The buffer is read under bufferLock, so no append lands between this read and the
            // removal of the buffer in mergeAndStore.
            synchronized(AnalyticsBufferManager.bufferLock) {
                val mergeSrc = SecurePrefs.getDecryptedValue(bufferManager.context, bufferManager.fileName, bufferManager.bufferKey)
                // A merge source of a single character is skipped; "[]" has length 2 and is merged.
                if (!mergeSrc.isNullOrEmpty() && mergeSrc.length > 1) {
                    // bufferBusy marks the merge for other users of bufferLock; the finally clears
                    // it and notifyAll wakes waiting threads even if mergeAndStore throws.
                    bufferManager.bufferBusy = true
                    try {
                        events = bufferManager.mergeAndStore(events, JSONArray(mergeSrc))
                    } finally {
                        bufferManager.bufferBusy = false
                        AnalyticsBufferManager.bufferLock.notifyAll()
                    }
                }
            }
            if (events.length() > 0) {
                EventLogPoster(bufferManager.baseAnalytics, events.toString(), bufferManager.baseAnalytics).postEvents()
            } else {
                // With nothing to send, the flush timer is cancelled and the file lock is freed.
                bufferManager.flushTimer?.cancel()
                bufferManager.releaseFileLock()
            }
        } catch (e: Throwable) {
            Log.d(AnalyticsBufferManager::class.java.simpleName, "sendEventsToAnalyticsPortal:Throwable" + e.localizedMessage)
            // Any failure, including malformed JSON, is logged and handed to rescheduleIfPending.
            bufferManager.rescheduleIfPending()
        }
    }
}
