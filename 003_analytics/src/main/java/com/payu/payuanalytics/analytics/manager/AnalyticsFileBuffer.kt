/*
 * Buffers analytics events as a JSON array in a private file and sends them once a timer delay
 * passes. save queues an append on the single-thread executor, or, while a write is in progress,
 * adds the event to an encrypted preferences buffer on a new thread. Each append restarts the
 * timer, and when it fires sendBufferedEvents merges the preferences buffer into the file and
 * hands the whole array to NetworkSender. The writing flag works as a spin lock shared by appends,
 * sends and the crash handler, while merging holds buffer writers back as the buffer is moved into
 * the file.
 */
package com.payu.payuanalytics.analytics.manager

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import com.payu.payuanalytics.analytics.model.BaseAnalytics
import com.payu.payuanalytics.analytics.network.NetworkSender
import com.payu.payuanalytics.analytics.utils.EncryptedPrefs
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.Reader
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

internal class AnalyticsFileBuffer(context: Context, private val analytics: BaseAnalytics) {

    private val logTag = AnalyticsFileBuffer::class.simpleName
    private val context: Context? = context
    /**
     * File name and preferences key both end in the initiator identifier, so each initiator keeps
     * its own file and buffer.
     */
    private val fileName: String = analytics.getAnalyticsFileName() + analytics.analyticsConfig.initiatorIdentifier
    private val bufferKey: String = "analytics_buffer_key" + analytics.analyticsConfig.initiatorIdentifier

    /**
     * True while one path owns the file; the other paths spin on it before taking it through
     * acquireLock.
     */
    @Volatile private var writing: Boolean = false
    /**
     * Set only while sendBufferedEvents merges the buffer, and cleared in the finally of
     * mergeArrays.
     */
    @Volatile private var merging: Boolean = false
    private var timer: Timer? = null
    /**
     * Keeps cancelTimer from cancelling and purging the same timer twice.
     */
    private var timerCancelled: Boolean = false
    // Runs the file appends one at a time, on one thread for the whole buffer.
    private val executor = Executors.newSingleThreadExecutor()

    init {
        // The previous handler is kept so that handleUncaughtException can pass the crash on to
        // it.
        val existingHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, ex ->
            handleUncaughtException(context, existingHandler, thread, ex)
        }
    }

    fun save(msg: String) {
        // During a write the event bypasses the file queue and goes to the preferences buffer
        // instead.
        if (writing) {
            saveAsync(msg)
        } else {
            executor.submit(Runnable { appendToFile(msg) })
        }
    }

    private fun saveToBuffer(msg: String) {
        try {
            // Spins while mergeArrays moves the buffer into the file, so no event lands in a
            // buffer about to be removed.
            while (merging) { }
            val buffer = EncryptedPrefs.getString(context, fileName, bufferKey)
            // A missing or empty buffer starts a new array; otherwise the stored array grows by
            // one, e.g. two events become three.
            val array = if (!buffer.isNullOrEmpty() && !buffer.equals("", true)) JSONArray(buffer) else JSONArray()
            array.put(JSONObject(msg))
            EncryptedPrefs.putString(context, fileName, bufferKey, array.toString())
        } catch (e: Exception) { e.printStackTrace() }
    }

    private fun saveAsync(msg: String) {
        Thread { saveToBuffer(msg) }.start()
    }

    // Busy-waits until the current writer releases the file.
    @Synchronized
    private fun acquireLock() {
        while (writing) { }
        writing = true
    }

    private fun appendToFile(msg: String) {
        // Spins outside the monitor first, then acquireLock checks again and sets the flag under
        // it.
        while (writing) { }
        acquireLock()
        try {
            val newContent = JSONObject(msg)
            // Read before openFileOutput because MODE_PRIVATE truncates the file; a file holding
            // [a,b] plus msg c is rewritten as [a,b,c]. On an IOException the event is put in the
            // preferences buffer instead.
            val existing = readFile(context, fileName, Context.MODE_PRIVATE)
            var array = if (existing.isEmpty()) JSONArray() else JSONArray(existing)
            val fw = context?.openFileOutput(fileName, Context.MODE_PRIVATE)
            array.put(array.length(), newContent)
            fw?.write(array.toString().toByteArray(Charsets.UTF_8))
            fw?.close()
        } catch (e: IOException) { e.printStackTrace(); saveAsync(msg)
        } catch (e: JSONException) { e.printStackTrace()
        } catch (e: Exception) { e.printStackTrace()
        } finally {
            // Released in finally so a failed append never leaves the lock held, and the timer
            // then counts from the latest append.
            writing = false
            scheduleTimer()
        }
    }

    fun scheduleTimer() {
        // Each call replaces any earlier timer, so only one pending send exists.
        cancelTimer()
        timer = Timer()
        timerCancelled = false
        try {
            timer?.schedule(object : TimerTask() {
                override fun run() { sendBufferedEvents() }
            }, analytics.getTimerDelay())
        } catch (e: Exception) { Log.d(logTag, e.message.toString()) }
    }

    fun sendBufferedEvents() {
        while (writing) { }
        acquireLock()
        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val activeNet = cm?.activeNetworkInfo
        // Without a connection the lock is released at once and nothing is read or sent.
        val isConnected = cm != null && activeNet != null && activeNet.isConnectedOrConnecting
        if (isConnected && context != null) {
            var existing = ""
            try {
                existing = readFile(context, fileName, Context.MODE_PRIVATE)
            } finally {
                // Buffered events are still sent when reading the file fails.
                try {
                    var event = if (!existing.isNullOrEmpty() && existing != "") JSONArray(existing) else JSONArray()
                    // The buffer is merged only when its stored string is longer than one
                    // character.
                    if ((EncryptedPrefs.getString(context, fileName, bufferKey)?.length ?: 0) > 1) {
                        merging = true
                        event = mergeArrays(event, JSONArray(EncryptedPrefs.getString(context, fileName, bufferKey) ?: ""))
                    }
                    // An empty result cancels the timer and releases the lock; otherwise the
                    // merged array is passed to NetworkSender.
                    if (event.length() > 0) {
                        NetworkSender(analytics, event.toString(), analytics).send()
                    } else { timer?.cancel(); writing = false }
                } catch (t: Exception) {
                    t.printStackTrace()
                    // On a parse or merge failure the lock is released and a send is retried later
                    // if the buffer still holds data.
                    rescheduleIfPending()
                }
            }
        } else { writing = false }
    }

    private fun rescheduleIfPending() {
        writing = false
        if ((EncryptedPrefs.getString(context, fileName, bufferKey)?.length ?: 0) > 1) scheduleTimer()
    }

    private fun mergeArrays(fileArray: JSONArray, bufferArray: JSONArray): JSONArray {
        var fw: FileOutputStream? = null
        try {
            // A copy is extended so that on failure the untouched fileArray is returned.
            val merged = JSONArray(fileArray.toString())
            for (i in 0 until bufferArray.length()) merged.put(bufferArray.getJSONObject(i))
            // The merged array overwrites the file, and the buffer is removed only after the write
            // succeeded.
            fw = context?.openFileOutput(fileName, Context.MODE_PRIVATE)
            if (fw != null) {
                fw.write(merged.toString().toByteArray(Charsets.UTF_8))
                if (context != null) EncryptedPrefs.remove(context, fileName, bufferKey)
            }
            return merged
        } catch (e: Exception) { e.printStackTrace()
        } finally {
            try { fw?.close() } catch (e: IOException) { e.printStackTrace() }
            // Cleared even on failure, so saveToBuffer threads spinning on merging can go on.
            merging = false
        }
        return fileArray
    }

    private fun cancelTimer() {
        if (timer != null && !timerCancelled) { timer?.cancel(); timer?.purge(); timerCancelled = true }
    }

    // Moves the buffered events into the file before the crash reaches the previous handler.
    private fun handleUncaughtException(
        context: Context,
        defaultHandler: Thread.UncaughtExceptionHandler?,
        thread: Thread,
        ex: Throwable
    ) {
        while (writing) { }
        acquireLock()
        try {
            // Here any non-empty buffer string is flushed, unlike the longer-than-one check used
            // elsewhere.
            if ((EncryptedPrefs.getString(context, fileName, bufferKey)?.length ?: 0) > 0) {
                // The buffered events follow those already in the file, which is opened only then,
                // since MODE_PRIVATE truncates it.
                val existing = readFile(context, fileName, Context.MODE_PRIVATE)
                val mergedEvents = if (existing.isEmpty()) JSONArray() else JSONArray(existing)
                val bufArray = JSONArray(EncryptedPrefs.getString(context, fileName, bufferKey).toString())
                for (j in 0 until bufArray.length()) mergedEvents.put(mergedEvents.length(), bufArray.getJSONObject(j))
                val fw = context.openFileOutput(fileName, Context.MODE_PRIVATE)
                fw.write(mergedEvents.toString().toByteArray(Charsets.UTF_8))
                fw.close()
                EncryptedPrefs.remove(context, fileName, bufferKey)
            }
        } catch (e: IOException) { e.printStackTrace()
        } catch (e: Exception) { e.printStackTrace()
        }
        writing = false
        // The original crash is then handled as it would be without this buffer.
        defaultHandler!!.uncaughtException(thread, ex)
    }

    fun readFile(context: Context?, fileName: String, mode: Int): String {
        var lines = ""
        try {
            val dir = context?.filesDir
            var inputStream: Reader? = null
            val file = File(dir, fileName)
            // A missing file is created empty so that openFileInput finds it and the result is "".
            if (!file.exists()) context?.openFileOutput(fileName, mode)?.close()
            // Read as UTF-8 text, the encoding the events are written in.
            inputStream = context?.openFileInput(fileName)?.reader()
            if (inputStream == null) return lines
            var c: Int
            // Reads one character at a time; if reading fails partway, the text read so far is
            // returned.
            while (inputStream.read().also { c = it } != -1) lines += c.toChar()
            inputStream.close()
        } catch (fe: FileNotFoundException) { fe.printStackTrace()
        } catch (ioe: IOException) { ioe.printStackTrace()
        } catch (e: Exception) { e.printStackTrace() }
        return lines
    }
}
