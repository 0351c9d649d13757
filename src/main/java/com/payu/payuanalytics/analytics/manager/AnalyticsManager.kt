/*
 * Keeps analytics events as a JSON array in an app-private file and uploads them in batches.
 * enqueue sends each event either to a single-thread executor that appends it to the file or,
 * while the file or an upload is busy, to a JSON array stored encrypted in SecurePrefs as a
 * buffer. Each file write restarts a one-shot Timer whose sendEvents merges the buffer into the
 * file and posts the whole array through EventLogPoster. The volatile sending flag acts as a spin
 * lock over the file and the upload. A crash handler moves the buffer into the file.
 */
package com.payu.payuanalytics.analytics.manager

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import com.payu.payuanalytics.analytics.listener.OnEventsLogListener
import com.payu.payuanalytics.analytics.model.BaseAnalytics
import com.payu.payuanalytics.analytics.network.EventLogPoster
import com.payu.payuanalytics.analytics.utils.SecurePrefs
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executors
import okhttp3.Response
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements OnEventsLogListener so EventLogPoster can report the outcome of a post back here,
 * which is what ends an upload.
 */
class AnalyticsManager(context: Context, val baseAnalytics: BaseAnalytics) : OnEventsLogListener {

    val tag = AnalyticsManager::class.simpleName

    val context: Context? = context

    /**
     * Appending initiatorIdentifier gives each identifier its own events file and, together with
     * bufferKey, its own buffer: a file name of events and an identifier of 7 give events7.
     */
    val fileName: String =
        baseAnalytics.analyticsFileName + baseAnalytics.analyticsConfig.initiatorIdentifier

    val bufferKey: String = "analytics_buffer_key" + baseAnalytics.analyticsConfig.initiatorIdentifier

    /**
     * Set by lock() and cleared by writeEvent, by sendEvents when nothing is posted, by
     * scheduleIfBuffered after the post returns, and by the crash handler.
     */
    @Volatile
    var sending = false

    var timer: Timer? = null

    /**
     * Separate spin flag over the read-modify-write of the prefs buffer. storeInBuffer and
     * sendEvents set it, and the finally blocks of storeInBuffer and copyBufferToFile clear it.
     */
    @Volatile
    var bufferLocked = false

    /**
     * Stops cancelTimer from cancelling the same Timer twice. scheduleTimer resets it whenever it
     * makes a new Timer.
     */
    var timerCancelled = false

    /** Runs the file writes one at a time, in the order they were enqueued. */
    private val executor = Executors.newSingleThreadExecutor()

    init {
        // Saved so the handler below can pass the crash on once the buffer is flushed.
        val defaultUncaughtHandler = Thread.getDefaultUncaughtExceptionHandler()
        // On a crash, move the buffered events into the events file before handing over to the previous handler
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            while (sending) {
            }
            lock()
            try {
                val currentBuffer = SecurePrefs.getDecryptedValue(context, fileName, bufferKey)
                // A null or empty buffer gives 0, and the merge is skipped.
                var bufferData = currentBuffer?.length ?: 0
                if (bufferData > 0) {
                    // The buffered events follow those already in the file, which is opened only
                    // then, since MODE_PRIVATE truncates it.
                    val stored = readFileInputStream(context, fileName, Context.MODE_PRIVATE)
                    val array = if (stored.isEmpty()) JSONArray() else JSONArray(stored)
                    val oldBuffer = JSONArray(SecurePrefs.getDecryptedValue(context, fileName, bufferKey).toString())
                    for (i in 0 until oldBuffer.length()) {
                        val bufferedEvent = oldBuffer.getJSONObject(i)
                        // Putting at index length() appends, so buffered events come after the
                        // events already in the file.
                        array.put(array.length(), bufferedEvent)
                    }
                    val outputStream: FileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE)
                    outputStream.write(array.toString().toByteArray(charset("UTF-8")))
                    outputStream.close()
                    SecurePrefs.removeValue(context, fileName, bufferKey)
                }
            } catch (e1: IOException) {
                Log.d(tag, "init:IOException" + e1.localizedMessage)
            } catch (e1: Exception) {
                Log.d(tag, "init:Exception" + e1.localizedMessage)
            }
            // Released whether or not the flush succeeded, before the previous handler takes over.
            sending = false
            defaultUncaughtHandler.uncaughtException(t, e)
        }
    }

    @Synchronized
    fun lock() {
        while (sending) {
        }
        sending = true
    }

    /**
     * Runs on the executor. It reads the whole file, appends one event and rewrites the file, so
     * every write costs the file's full size.
     */
    private fun writeEvent(msg: String) {
        while (sending) {
        }
        lock()
        try {
            val newEvent = JSONObject(msg)
            // The read must happen before openFileOutput below, which empties the file.
            val storedEvents = readFileInputStream(context, fileName, Context.MODE_PRIVATE)
            val array = if (storedEvents.equals("", ignoreCase = true)) {
                JSONArray()
            } else {
                JSONArray(storedEvents)
            }
            val outputStream: FileOutputStream? = context?.openFileOutput(fileName, Context.MODE_PRIVATE)
            array.put(array.length(), newEvent)
            outputStream?.write(array.toString().toByteArray(charset("UTF-8")))
            outputStream?.close()
        } catch (e: IOException) {
            Log.d(tag, "log:IOException" + e.localizedMessage)
            storeInBufferAsync(msg)
        } catch (je: JSONException) {
            Log.d(tag, "log:JSONException" + je.localizedMessage)
        } catch (e: Exception) {
            Log.d(tag, "log:Exception" + e.localizedMessage)
        } finally {
            sending = false
            // Restarting the timer here pushes the upload back until timerDelay has passed since
            // the latest write.
            scheduleTimer()
        }
    }

    /**
     * Uses a new thread on each call, so the caller never blocks on the buffer lock. The order of
     * events buffered from different threads is not fixed.
     */
    fun storeInBufferAsync(s: String) {
        Thread(Runnable { storeInBuffer(s) }).start()
    }

    private fun storeInBuffer(s: String) {
        // This is the same monitor lock() uses, so it also waits while another thread is spinning
        // inside lock().
        synchronized(this) {
            val array: JSONArray
            try {
                Log.d(tag, "if locked - $s")
                while (bufferLocked) {
                }
                bufferLocked = true
                val buffer = SecurePrefs.getDecryptedValue(context, fileName, bufferKey)
                // Null or empty means there is no buffer yet. Any other text must parse as a JSON
                // array, or the event ends in the catch below.
                if (buffer == null || buffer.equals("", ignoreCase = true)) {
                    array = JSONArray()
                } else {
                    array = JSONArray(buffer)
                }
                array.put(JSONObject(s))
                Log.d(tag, "saving in buffer - $array")
                SecurePrefs.putEncryptedValue(context, fileName, bufferKey, array.toString())
            } catch (e: Exception) {
                Log.d(tag, "storeinbuffer:Exception" + e.localizedMessage)
            } finally {
                bufferLocked = false
            }
        }
    }

    /**
     * sending is read here without taking the lock, so this only routes the event. The queued
     * writeEvent still waits for the flag itself.
     */
    fun enqueue(msg: String) {
        if (sending) {
            storeInBufferAsync(msg)
        } else {
            executor.submit { writeEvent(msg) }
        }
    }

    /**
     * Replaces any pending timer, so each manager has at most one live countdown; the delay is in
     * milliseconds.
     */
    fun scheduleTimer() {
        cancelTimer()
        timer = Timer()
        timerCancelled = false
        try {
            timer?.schedule(object : TimerTask() {
                override fun run() {
                    sendEvents()
                }
            }, baseAnalytics.timerDelay)
        } catch (e: Exception) {
            Log.d(tag, e.message.toString())
        }
    }

    fun cancelTimer() {
        if (timer != null && !timerCancelled) {
            timer?.cancel()
            timer?.purge()
            timerCancelled = true
        }
    }

    /**
     * Runs on the Timer thread and holds sending through the post, so during an upload no write
     * touches the file and enqueue diverts events to the buffer.
     */
    fun sendEvents() {
        Log.d(tag, "send events")
        var array: JSONArray
        while (sending) {
        }
        lock()
        val connectivityManager = this.context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val activeNetInfo = connectivityManager?.activeNetworkInfo
        // When offline, the flag is released and nothing is rescheduled. Events wait in the file
        // until a later write restarts the timer.
        val deviceConnected = connectivityManager != null && activeNetInfo != null && activeNetInfo.isConnectedOrConnecting

        if (deviceConnected) {
            var events = ""
            try {
                events = readFileInputStream(context, fileName, Context.MODE_PRIVATE)
            } finally {
                // Upload whatever could be read, merged with the buffered events
                try {
                    array = if (!events.equals("", ignoreCase = true)) {
                        JSONArray(events)
                    } else {
                        JSONArray()
                    }
                    val buffer = SecurePrefs.getDecryptedValue(context, fileName, bufferKey)
                    val bufferedEventsSize = buffer?.length ?: 0
                    // The length counts characters of the stored JSON text, so any text longer
                    // than one character, even an empty array, triggers the merge.
                    if (bufferedEventsSize > 1) {
                        // Waits for a buffer write in progress; cleared again in copyBufferToFile's
                        // finally block.
                        while (bufferLocked) {
                        }
                        bufferLocked = true
                        val bufferEvents = JSONArray(SecurePrefs.getDecryptedValue(context, fileName, bufferKey) ?: "")
                        // The merged array is written back to the file as well as uploaded, so
                        // buffered events survive a failed post.
                        array = copyBufferToFile(array, bufferEvents)
                    }
                    if (array.length() > 0) {
                        Log.d(tag, "uploading - $array")
                        // Only this branch calls postEvents; the listener callbacks below clear sending.
                        EventLogPoster(baseAnalytics, array.toString(), this).postEvents()
                    } else {
                        // With nothing to send, no listener callback will arrive, so the flag is
                        // released here.
                        Log.d(tag, "cancel timer")
                        timer?.cancel()
                        sending = false
                    }
                } catch (e: Exception) {
                    // A parse or merge failure releases the flag and retries later only if the
                    // buffer still holds events.
                    Log.d(tag, "sendEventsToAnalyticsPortal:Exception" + e.localizedMessage)
                    scheduleIfBuffered()
                }
            }
        } else {
            sending = false
        }
    }

    override fun onEventsLoggedSuccessful(response: Response) {
        // EventLogPoster reports every status here, so only a successful one deletes the file
        if (response.isSuccessful) {
            // This drops every uploaded event, including the buffer that was merged into the file.
            // Events buffered during the post stay in prefs.
            context?.deleteFile(fileName)
        }
        scheduleIfBuffered()
    }

    /**
     * On failure the file is kept for the next attempt.
     */
    override fun onEventsLoggedFailed() {
        scheduleIfBuffered()
    }

    /**
     * Releases the upload's hold on sending. Only buffered events cause a reschedule; events left
     * in the file wait for the next write to restart the timer.
     */
    fun scheduleIfBuffered() {
        sending = false
        val bufferedEvents = SecurePrefs.getDecryptedValue(context, fileName, bufferKey)
        val bufferedEventsSize = bufferedEvents?.length ?: 0
        if (bufferedEventsSize > 1) {
            scheduleTimer()
        }
    }

    /**
     * Copies store through its JSON text so the caller's array is left unchanged, then appends
     * each buffered object, overwrites the file and drops the buffer. On any failure it returns
     * store and keeps the buffer.
     */
    fun copyBufferToFile(store: JSONArray, bufferEvents: JSONArray): JSONArray {
        var outputStream: FileOutputStream? = null
        try {
            val merged = JSONArray(store.toString())
            for (i in 0 until bufferEvents.length()) {
                val newEvent = bufferEvents.getJSONObject(i)
                merged.put(newEvent)
            }
            // With a null context no stream opens, so nothing is written and the buffer stays, yet
            // merged is still returned.
            outputStream = context?.openFileOutput(fileName, Context.MODE_PRIVATE)
            if (outputStream != null) {
                outputStream.write(merged.toString().toByteArray(charset("UTF-8")))
                if (context != null) {
                    SecurePrefs.removeValue(context, fileName, bufferKey)
                }
            }
            return merged
        } catch (e: Exception) {
            Log.d(tag, "copyBufferToFile:Exception" + e.localizedMessage)
        } finally {
            try {
                outputStream?.close()
            } catch (e: IOException) {
                Log.d(tag, "copyBufferToFile:IOException" + e.localizedMessage)
            }
            // Releases the buffer flag that sendEvents set before calling here.
            bufferLocked = false
        }
        return store
    }

    /**
     * Returns the file's whole text. A null context or a failure before reading gives an empty
     * string, and a failure partway through returns what was read so far.
     */
    fun readFileInputStream(context: Context?, fileName: String, mode: Int): String {
        val reading = StringBuilder()
        try {
            val file = File(context?.filesDir, fileName)
            if (!file.exists()) {
                // Creating an empty file makes a first read return an empty string, which callers
                // turn into an empty array.
                context?.openFileOutput(fileName, mode)?.close()
            }
            // Read as UTF-8 text, the encoding the events are written in.
            val readFrom = context?.openFileInput(fileName)?.reader() ?: return reading.toString()
            var b: Int
            // Reads one character at a time until read() returns -1 at the end of the stream.
            while (readFrom.read().also { b = it } != -1) {
                reading.append(b.toChar())
            }
            readFrom.close()
        } catch (e: FileNotFoundException) {
            Log.d(tag, "readFileInputStream:FileNotFoundException" + e.localizedMessage)
        } catch (e: IOException) {
            Log.d(tag, "readFileInputStream:IOException" + e.localizedMessage)
        } catch (e: Exception) {
            Log.d(tag, "readFileInputStream:Exception" + e.localizedMessage)
        }
        return reading.toString()
    }
}
