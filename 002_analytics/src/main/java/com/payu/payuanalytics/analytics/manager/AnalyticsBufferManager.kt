/*
 * Queues analytics events as a JSON array in a private file and sends them in batches.
 * writeMessageAsync hands each message to a single-thread executor, which appends it to the file
 * while holding the isBusy flag. If the flag is already set, the message goes on a new thread to a
 * side buffer in AnalyticsStorage. Each write restarts a timer, and when the timer fires, flush
 * reads the file, merges in the side buffer and passes the combined array to AnalyticsSender. A
 * crash handler set at construction copies the side buffer into the file before handing the
 * exception on.
 */
package com.payu.payuanalytics.analytics.manager

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.util.Log
import com.payu.payuanalytics.analytics.model.BaseAnalytics
import com.payu.payuanalytics.analytics.network.AnalyticsSender
import com.payu.payuanalytics.analytics.utils.AnalyticsStorage
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executors

class AnalyticsBufferManager(context: Context, private val analytics: BaseAnalytics) {

    private val context: Context? = context
    /**
     * Both names end with initiatorIdentifier, so managers with different identifiers keep
     * separate files and buffers.
     */
    private val fileName: String
    private val bufferKey: String
    private val tag = AnalyticsBufferManager::class.simpleName

    /**
     * Acts as the file lock: lock sets it, and the write, crash, flush and reschedule paths clear
     * it. It is volatile so the spin loops on other threads see each change.
     */
    @Volatile
    private var isBusy = false

    private var timer: Timer? = null

    /**
     * Stops cancelTimer from cancelling the same timer twice; scheduleTimer resets it for each new
     * timer.
     */
    private var isTimerCancelled = false

    // Runs the writes one at a time, on one thread for the whole manager.
    private val executor = Executors.newSingleThreadExecutor()

    init {
        fileName = analytics.analyticsFileName + analytics.analyticsConfig.initiatorIdentifier
        bufferKey = "analytics_buffer_key" + analytics.analyticsConfig.initiatorIdentifier

        // The previous handler is kept so the crash path can pass the exception on to it after the
        // final write.
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        // Final flush attempt if the app crashes
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            flushOnCrash(context, defaultHandler, t, e)
        }

    }

    private fun writeMessage(msg: String) {

        while(isBusy){}

        lock()
        try {
            val obj = JSONObject(msg)
            var raw = readFile(context, fileName, Context.MODE_PRIVATE)
            // An empty file, which readFile creates when absent, starts a new array; otherwise the
            // stored array is parsed and extended.
            val array: JSONArray = if (raw.equals("", true)) {
                JSONArray()
            } else {
                JSONArray(raw)
            }


            // Opening in MODE_PRIVATE truncates the file, so this happens only after reading. For
            // example, a file holding [{a}] and the message {b} are rewritten as [{a},{b}].
            val outputStream = context!!.openFileOutput(fileName, Context.MODE_PRIVATE)
            array.put(array.length(), obj)
            raw = array.toString()

            outputStream.write(raw.toByteArray())

            outputStream.close()
        } catch (e: IOException) {
            e.printStackTrace()
            // On an I/O failure the message is moved to the side buffer rather than dropped. A
            // message that is not valid JSON is only logged.
            sendInBackground(msg)
        } catch (je: JSONException) {
            je.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // The flag is released and the timer restarted on every path, so a flush follows
            // timerDelay after the latest write.
            isBusy = false
            scheduleTimer()
        }
    }

    private fun appendToBuffer(msg: String) {
        try {
            // Waits while mergeArrays copies the buffer into the file and clears it, so this
            // append cannot land in a buffer that is about to be wiped.
            while(isMerging){}
            val buffer = AnalyticsStorage.getBuffer(context, fileName, bufferKey)
            val array = if (buffer.isNullOrEmpty() || buffer.equals("", true)) {
                JSONArray()
            } else {
                JSONArray(buffer)
            }
            array.put(JSONObject(msg))

            AnalyticsStorage.saveBuffer(context, fileName, bufferKey, array.toString())
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun flushOnCrash(
        context: Context, defaultHandler: Thread.UncaughtExceptionHandler,
        t: Thread, e: Throwable
    ) {
        while(isBusy){}
        lock()

        try {
            // Write remaining buffered messages if any, after those already in the file
            if (AnalyticsStorage.getBuffer(context, fileName, bufferKey).isNotEmpty()) {
                val raw = readFile(context, fileName, Context.MODE_PRIVATE)
                val fileArray = if (raw.isEmpty()) JSONArray() else JSONArray(raw)
                val bufferArray = JSONArray(AnalyticsStorage.getBuffer(context, fileName, bufferKey))

                for (i in 0 until bufferArray.length()) {
                    fileArray.put(fileArray.length(), bufferArray.getJSONObject(i))
                }

                // Opened only now, since MODE_PRIVATE truncates the file.
                val outputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE)
                outputStream.write(fileArray.toString().toByteArray())
                outputStream.close()
                // Clear buffered messages after writing
                AnalyticsStorage.clearBuffer(context, fileName, bufferKey)
            }

        } catch (ieo: IOException) {
            ieo.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // The flag is released and the exception is passed to the saved handler, whether or not
        // the write succeeded.
        isBusy = false
        defaultHandler.uncaughtException(t, e)

    }


    fun writeMessageAsync(msg: String) {
        // While another write holds the file, the message goes to the buffer instead of waiting.
        // Otherwise the manager's single-thread executor runs the write.
        val mExecutor = if (isBusy) {
            sendInBackground(msg)
            return
        } else {
            executor
        }

        val runnable = Runnable {
            writeMessage(msg)
        }

        mExecutor.submit(runnable)
    }

    fun cancelTimer() {
        if (timer != null && !isTimerCancelled) {
            timer!!.cancel()
            timer!!.purge()
            isTimerCancelled = true
        }
    }

    /**
     * This creates an empty file when absent, so a first read returns "". On any error it returns
     * what was read so far. The file is read as UTF-8 text.
     */
    fun readFile(context: Context?, fileName: String, fileMode: Int): String {
        // Characters are appended one at a time until read returns -1.
        var contents = ""
        try {
            val file = File(context!!.filesDir, fileName)

            if (!file.exists()) {
                context.openFileOutput(fileName, fileMode).close()
            }

            val fis = context.openFileInput(fileName).reader()
            var b = fis.read()
            while (b != -1) {
                contents += Character.toString(b.toChar())
                b = fis.read()
            }
            fis.close()
            return contents
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
        } catch (e: IOException) {
            e.printStackTrace()
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return contents
    }

    @Synchronized
    private fun lock() {
        // Because the method is synchronized, only one caller at a time runs this check and set.
        while(isBusy){}
        isBusy = true
    }

    private fun sendInBackground(msg: String) {
        // Each buffered message gets its own short-lived thread.
        Thread { appendToBuffer(msg) }.start()
    }

    private fun scheduleTimer() {

        // Cancelling first means only the most recent schedule ever fires.
        cancelTimer()
        timer = Timer()

        try {
            isTimerCancelled = false
            // flush runs on the Timer's own thread after analytics.timerDelay milliseconds.
            timer!!.schedule(object : TimerTask() {
                override fun run() {
                    flush()
                }
            }, analytics.timerDelay)

        } catch (e: Exception) {
            Log.d(tag, e.message.toString())
        }
    }

    fun flush() {
        while (isBusy){}
        lock()

        val cm = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val activeNetwork: NetworkInfo? = cm?.activeNetworkInfo
        val isConnected: Boolean = activeNetwork?.isConnectedOrConnecting == true

        // Without a connection or a context, the flag is released and both the file and the buffer
        // are kept for a later flush.
        if (!isConnected || context == null) {
            isBusy = false
            return
        }

        var fileContent = ""
        try {
            fileContent = readFile(context, fileName, Context.MODE_PRIVATE)
        } finally {
            try {
                var events: JSONArray = if (!fileContent.equals("", true)) {
                    JSONArray(fileContent)
                } else {
                    JSONArray()
                }

                var bufferContent: JSONArray

                // The buffer is merged when its stored string is longer than one character.
                // isMerging holds appendToBuffer back until mergeArrays clears it.
                if (AnalyticsStorage.getBuffer(context, fileName, bufferKey).length > 1) {
                    isMerging = true
                    bufferContent = JSONArray(AnalyticsStorage.getBuffer(context, fileName, bufferKey))
                    events = mergeArrays(events, bufferContent)
                }

                // A non-empty batch goes to AnalyticsSender as one JSON string. An empty one
                // cancels the timer and releases the flag.
                if (events.length() > 0) {
                    AnalyticsSender(analytics, events.toString(), analytics).send()
                } else {
                    timer?.cancel()
                    isBusy = false
                }

            } catch (e: Exception) {
                e.printStackTrace()
                // After a parse or send error, a new flush is scheduled only if the side buffer
                // still holds data.
                rescheduleIfPending()
            }
        }

    }

    private fun rescheduleIfPending() {
        isBusy = false
        if (AnalyticsStorage.getBuffer(context, fileName, bufferKey).length > 1) {
            scheduleTimer()
        }
    }

    @Volatile
    private var isMerging = false

    private fun mergeArrays(
        fileArray: JSONArray,
        bufferArray: JSONArray,
    ): JSONArray {
        var outStream: FileOutputStream? = null
        try {
            // fileArray is copied by re-parsing its text, so it stays unchanged for the fallback
            // return. For example, a file [{a}] and a buffer [{b},{c}] give [{a},{b},{c}].
            val result = JSONArray(fileArray.toString())

            var bufferLine: JSONObject

            // Merge bufferArray into a copy of fileArray
            for (i in 0 until bufferArray.length()) {
                bufferLine = bufferArray.getJSONObject(i)
                result.put(bufferLine)
            }

            // write merged array to file
            outStream = context!!.openFileOutput(fileName, Context.MODE_PRIVATE)
            outStream.write(result.toString().toByteArray())

            // The merged array is on disk before the buffer is cleared. A failure before this
            // point leaves the buffer intact.
            AnalyticsStorage.clearBuffer(context, fileName, bufferKey)

            return result
        } catch (e: Exception) {
            e.printStackTrace()
            // On failure the caller sends only the file's events.
            return fileArray
        } finally {
            try {
                outStream?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
            // This is cleared in finally, so appendToBuffer is never left spinning after a failed
            // merge.
            isMerging = false
        }
    }

} // AnalyticsBufferManager
