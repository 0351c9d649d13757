/*
 * Stores analytics events as a JSON array in a private app file and uploads them in batches. Each
 * call to log appends one event to the file on a single-thread executor. An event goes instead to
 * a JSON array in shared preferences under sharedPrefkey when the lock flag is set or the write
 * fails. Each run of the write task restarts a one-shot timer. When the timer fires, or
 * pushAllPendingEvents runs, the lock is taken, the preference buffer is merged into the file, and
 * the combined array goes to UploadTask. The listener callbacks then release the lock, and on
 * success they also delete the file.
 */
package com.payu.payuanalytics.analytics.manager

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import com.payu.payuanalytics.analytics.listener.OnEventsLogListener
import com.payu.payuanalytics.analytics.model.BaseAnalytics
import com.payu.payuanalytics.analytics.network.UploadTask
import com.payu.payuanalytics.analytics.utils.ContextUtil
import com.payu.payuanalytics.analytics.utils.Lock
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.HashMap
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

@SuppressLint("StaticFieldLeak")
class AnalyticsDataManager(var baseAnalytics: BaseAnalytics) :
    OnEventsLogListener {
    private val TAG: String? = AnalyticsDataManager::class.java.simpleName
    /**
     * The file name and the preference key both end with the initiator identifier, so managers
     * with different identifiers keep separate stores.
     */
    private val fileName = baseAnalytics.analyticsFileName + baseAnalytics.analyticsConfig.initiatorIdentifier
    private val sharedPrefkey = "analytics_buffer_key" + baseAnalytics.analyticsConfig.initiatorIdentifier
    /**
     * A one-shot timer; resetTimer replaces it each time, because a cancelled Timer cannot
     * schedule again.
     */
    private var mTimer: Timer? = null
    // Runs the file writes and pushes one at a time, so no two read and rewrite the file at once.
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * msg must be JSON object text. For example, with the file holding [{"a":1}], log("{\"b\":2}")
     * rewrites it as [{"a":1},{"b":2}].
     */
    fun log(msg: String) {
        Log.d(TAG, msg)
        // If the lock is set at call time, the event goes straight to the preference buffer and
        // the timer is not restarted.
        if (Lock.mainFileLocked) {
            storeInBuffer(msg)
        } else {
            val runnable = Runnable {
                while (Lock.mainFileLocked) {
                }
                try {
                    val newobject = JSONObject(msg)
                    // The file is read before openFileOutput, because opening it in MODE_PRIVATE
                    // truncates it.
                    var temp = readFileInputStream(application, fileName, Context.MODE_PRIVATE)
                    val jsonArray: JSONArray = if (temp.equals("", ignoreCase = true)) JSONArray() else JSONArray(temp)
                    val fileOutputStream = application.openFileOutput(fileName, Context.MODE_PRIVATE)
                    // Putting at index length() appends the event at the end of the array.
                    jsonArray.put(jsonArray.length(), newobject)
                    fileOutputStream.write(jsonArray.toString().toByteArray())
                    fileOutputStream.close()

                } catch (e: Exception) {
                    Log.d(TAG, e.message.toString())
                    // Any failure, including unparsable file content, sends the event to the
                    // buffer instead of dropping it.
                    storeInBuffer(msg)
                } finally {
                    // Upload therefore fires timerDelay after the most recent event handled here.
                    resetTimer()
                }
            }
            executor.submit(runnable)
        }
    }
    /**
     * Entries with null values are skipped, so {"a"→1, "b"→null} becomes {"a":1}.
     */
    fun maptojson(dataMap: HashMap<String,Any?>): JSONObject {
        val jsonobject = JSONObject()
        for ((key, value) in dataMap) {
            if (value!= null) {
                jsonobject.put(
                    key,
                    value
                )
            }
        }
        return jsonobject
    }


    /**
     * Synchronized, so calls from the caller's thread and from the executor read and rewrite the
     * preference array one at a time.
     */
    @Synchronized
    private fun storeInBuffer(msg: String) {
        try {
            // A missing or empty preference starts a new array.
            val str = ContextUtil(fileName).getStringSharedPreference(sharedPrefkey)
            val jsonArray: JSONArray = if (str == null || str.equals("", ignoreCase = true)) {
                JSONArray()
            } else {
                JSONArray(str)
            }
            val newAnalyticsEvent = JSONObject(msg)
            jsonArray.put(newAnalyticsEvent)
            ContextUtil(fileName).setStringSharedPreference(sharedPrefkey, jsonArray.toString())
        } catch (e: Exception) {
            Log.d(TAG, e.message.toString())
        }
    }

    private fun resetTimer() {
        cancelTimer()
        mTimer = Timer()
        requireNotNull(mTimer)
        mTimer?.schedule(object : TimerTask() {
            override fun run() {
                sendEventsToAnalyticsPortal()
            }
        }, baseAnalytics.timerDelay)
    }

    /**
     * Cancelling drops the pending upload but leaves mTimer set; resetTimer replaces it later.
     */
    fun cancelTimer() {
        if (mTimer != null) {
            mTimer!!.cancel()
            mTimer!!.purge()
        }
    }

    /**
     * Returns at once if the lock is set, so only one send runs at a time. Once set here, the lock
     * is released by the no-network, empty or error branches. Otherwise it stays set until
     * onEventsLoggedSuccessful or onEventsLoggedFailed is called.
     */
    private fun sendEventsToAnalyticsPortal() {
        if (Lock.mainFileLocked) {
            return
        }
        Lock.setLock()
        // With no network the lock is released and no timer is scheduled, so events wait for the
        // next log or pushAllPendingEvents.
        if (ContextUtil(null).checkNetwork()) {
            var temp = ""
            try {
                // readFileInputStream catches its own exceptions, so the finally block goes on
                // with whatever text was read.
                temp = readFileInputStream(application, fileName, Context.MODE_PRIVATE)
            } finally {
                try {
                    var tempJsonArray: JSONArray =
                        if (!temp.equals("", ignoreCase = true)) JSONArray(temp) else JSONArray()
                    // Only a stored string longer than one character is merged into the file.
                    if (ContextUtil(fileName).getStringSharedPreference(sharedPrefkey).length > 1) {
                        val analyticsBufferArray =
                            JSONArray(
                                ContextUtil(fileName).getStringSharedPreference(
                                    sharedPrefkey
                                )
                            )
                        // On success this is file events followed by buffer events. On failure it
                        // is the file events alone, and the buffer is kept.
                        tempJsonArray = copyBufferToFile(tempJsonArray, analyticsBufferArray)
                    }
                    if (tempJsonArray.length() > 0) {
                        // The upload runs on the IO dispatcher, so this method returns without
                        // waiting for push.
                        CoroutineScope(Dispatchers.IO).launch {
                            val task = UploadTask(baseAnalytics, tempJsonArray.toString())
                            task.push()
                        }
                    } else {
                        // Nothing to send: the timer is stopped and the lock freed.
                        cancelTimer()
                        Lock.releaseLock()
                    }
                } catch (e: Exception) {
                    Log.d(TAG, e.message.toString())
                    releaseFileLockAndResetTimer()
                }
            }
        } else {
            Lock.releaseLock()
        }
    }

    /**
     * Queued on the same executor, so it runs after any log writes already submitted.
     */
    fun pushAllPendingEvents() {
        val runnable = Runnable { sendEventsToAnalyticsPortal() }
        executor.submit(runnable)
    }

    /**
     * The timer restarts only when the buffer still holds more than one character, which covers
     * events buffered during an upload.
     */
    private fun releaseFileLockAndResetTimer() {
        Lock.releaseLock()
        if (ContextUtil(fileName).getStringSharedPreference(sharedPrefkey).length > 1) {
            resetTimer()
        }
    }

    /**
     * Creates an empty file if none exists, so openFileInput does not throw. Reads one char at a
     * time into a string. On any exception, including a null context, it returns the text read so
     * far, or "" if nothing was read.
     */
    fun readFileInputStream( mContext: Context?,fileName: String,contextMode: Int): String {
        var temp = ""
        try {
            val file = File(mContext!!.filesDir, fileName)
            if (!file.exists()) {
                mContext.openFileOutput(fileName, contextMode).close()
            }
            // Read as UTF-8 text, the encoding the events are written in.
            val fileInputStream = mContext.openFileInput(fileName).reader()
            while (true) {
                val read = fileInputStream.read()
                if (read != -1) {
                    temp += read.toChar().toString()
                } else {
                    fileInputStream.close()
                    return temp
                }
            }
        } catch (e: FileNotFoundException) {
            Log.d(TAG, e.message.toString())
        } catch (e: IOException) {
            Log.d(TAG, e.message.toString())
        } catch (e: Exception) {
            Log.d(TAG, e.message.toString())
        }
        return temp
    }

    @SuppressLint("StaticFieldLeak")
    private fun copyBufferToFile(fileJsonArray: JSONArray, bufferJsonArray: JSONArray): JSONArray {
        var jsonArray = fileJsonArray
        var fileOutputStream: FileOutputStream? = null
        return try {
            var mergeJsonArray = JSONArray(jsonArray.toString())
            for (i in 0 until bufferJsonArray.length()) {
                val jsonObject = bufferJsonArray.getJSONObject(i)
                mergeJsonArray.put(jsonObject)
            }
            fileOutputStream = application!!.openFileOutput(fileName, Context.MODE_PRIVATE)
            fileOutputStream!!.write(mergeJsonArray.toString().toByteArray())
            ContextUtil(fileName).deleteSharedPrefKey(sharedPrefkey)
            jsonArray = mergeJsonArray
            mergeJsonArray
        } catch (e: Exception) {
            Log.d(TAG, e.message.toString())
            jsonArray
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close()
                } catch (e: IOException) {
                    Log.d(TAG, e.message.toString())
                }
            }
        }
    }

    /**
     * Deletes the whole file, then releases the lock and reschedules if the buffer is not empty.
     */
    override fun onEventsLoggedSuccessful(response: String) {
        var  mystatus = application.deleteFile(fileName)
        Log.d("KMM LOG","FILE DELETED => "+mystatus.toString())
        releaseFileLockAndResetTimer()
    }

    /**
     * The file and the buffer are kept for a later send; no timer is started here.
     */
    override fun onEventsLoggedFailed() {
        Lock.releaseLock()
    }

    init {
        // Writes buffered events to the file before handing the crash to the previous handler.
        val defaultUEH = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler(object : Thread.UncaughtExceptionHandler {
            override fun uncaughtException(thread: Thread, ex: Throwable) {
                while (Lock.mainFileLocked) {
                }
                try {
                    // If the buffer is empty, the file is left untouched.
                    var c = ContextUtil(fileName).getStringSharedPreference(sharedPrefkey).length
                    if (c > 0) {
                        // The buffered events follow those already in the file, which is opened
                        // only then, since opening it truncates it.
                        val temp = readFileInputStream(application, fileName, Context.MODE_PRIVATE)
                        val jsonArray = if (temp.isEmpty()) JSONArray() else JSONArray(temp)
                        val bufferJsonArray = JSONArray(
                            ContextUtil(fileName).getStringSharedPreference(
                                sharedPrefkey
                            ).toString()
                        )
                        for (i in 0 until bufferJsonArray.length()) {
                            val jsonObject = bufferJsonArray.getJSONObject(i)
                            jsonArray.put(jsonArray.length(), jsonObject)
                        }
                        val fileOutputStream = application?.openFileOutput(fileName, Context.MODE_PRIVATE)
                        fileOutputStream?.write(jsonArray.toString().toByteArray())
                        fileOutputStream?.close()
                        ContextUtil(fileName).deleteSharedPrefKey(sharedPrefkey)
                    }
                } catch (e: IOException) {
                    Log.d(TAG, e.message.toString())
                } catch (e: Exception) {
                    Log.d(TAG, e.message.toString())
                }
                // Reached even when the flush fails, since exceptions from it are caught above.
                defaultUEH.uncaughtException(thread, ex)
            }
        })
    }
}
