/*
 * Keeps analytics events as a JSON array in a private app file, falling back to a JSON array kept
 * through SecurePrefs while that file is in use. Callers hand messages to enqueueMessage,
 * which runs writeMessageToFile on one background thread; each write appends to the file, then
 * restarts a timer that later runs SendEventsTask. fileBusy and bufferBusy, guarded by shared
 * monitors, keep writers of the file and of the buffer apart, and mergeAndStore folds the buffer
 * back into the file. Every instance registers its file and buffer key so a single process-wide
 * crash handler can copy all buffers to their files.
 */
package com.payu.payuanalytics.analytics.manager

import android.content.Context
import android.util.Log
import com.payu.payuanalytics.analytics.model.BaseAnalytics
import com.payu.payuanalytics.analytics.utils.EncryptionUtils
import com.payu.payuanalytics.analytics.utils.SecurePrefs
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.util.Collections
import java.util.Timer
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class AnalyticsBufferManager(val context: Context, val baseAnalytics:BaseAnalytics
) {
    private val logTag = AnalyticsBufferManager::class.simpleName
    /**
     * Appending initiatorIdentifier gives each initiator its own file and buffer key, so instances
     * with different initiators never share storage.
     */
    val fileName = baseAnalytics.analyticsFileName +
            baseAnalytics.analyticsConfig.initiatorIdentifier
    val bufferKey = "analytics_buffer_key" + baseAnalytics.analyticsConfig.initiatorIdentifier
    init {
        // Registered before the handler is installed, so a crash after construction also covers
        // this instance's buffer.
        pendingCrashBuffers.add(CrashBufferEntry(
            context.applicationContext,
            fileName,
            bufferKey
        ))
        installCrashHandler()
    }

    /**
     * Returns at once; the shared single-thread executor runs writes one at a time in submission
     * order, across all instances.
     */
    fun enqueueMessage(msg: String) {
        executor.execute {
            writeMessageToFile(this, msg)
        }
    }

    @Volatile
    private var fileBusy = false

    /**
     * Blocks until no one holds the file but does not claim it, unlike acquireFileLock.
     */
    fun awaitFileLock() {
        synchronized(fileLock) {
            while (fileBusy) fileLock.wait()
        }
    }

    fun acquireFileLock() {
        synchronized(fileLock) {
            // The loop rechecks fileBusy after every wake-up, since notifyAll wakes all waiters
            // and only one may take the flag.
            while (fileBusy) fileLock.wait()
            fileBusy = true
        }
    }

    /**
     * Must follow every acquireFileLock, or every later acquirer and awaitFileLock caller waits
     * forever.
     */
    fun releaseFileLock() {
        synchronized(fileLock) {
            fileBusy = false
            fileLock.notifyAll()
        }
    }

    var flushTimer: Timer? = null
    @Volatile
    var bufferBusy = false
    /**
     * True once flushTimer has been cancelled, so scheduleTimer does not cancel the same timer
     * twice.
     */
    var timerCancelled = false

    // Stores the message in the shared-preferences buffer while the analytics file is in use.
    fun appendToBuffer(msg: String) {
        synchronized(bufferLock) {
            while (bufferBusy) bufferLock.wait()
            bufferBusy = true
            try {
                // Reads, appends and rewrites the whole array while bufferBusy is held, so two
                // appends cannot overwrite each other's result.
                val buffered = SecurePrefs.getDecryptedValue(context, fileName, bufferKey)
                val array = if (buffered.isNullOrEmpty()) JSONArray() else JSONArray(buffered)
                val msgObj = JSONObject(msg)
                array.put(msgObj)
                SecurePrefs.putEncryptedValue(
                    context,
                    fileName,
                    bufferKey,
                    array.toString()
                )
            }  catch (t: Throwable) {
                // A msg that is not a JSON object throws here before the write, leaving the stored
                // buffer as it was.
                Log.d(
                    AnalyticsBufferManager::class.java.simpleName,
                    "storeInBuffer:Throwable" + t.localizedMessage
                )
            } finally {
                // Cleared in finally so a failure never leaves later appenders waiting.
                bufferBusy = false
                bufferLock.notifyAll()
            }
        }
    }


    /**
     * Cancelling the old timer each call makes the send a debounce: with timerDelay 5000 ms and
     * messages at 0 s and 2 s, the first task is dropped and only one runs, at 7 s.
     */
    fun scheduleTimer() {
        if (flushTimer != null && !timerCancelled) {
            flushTimer?.cancel()
            flushTimer?.purge()
            timerCancelled = true
        }
        flushTimer = Timer()
        timerCancelled = false
        try {
            // The task gets this manager, so it works on the same file and buffer key.
            flushTimer?.schedule(
                SendEventsTask(this),
                baseAnalytics.timerDelay
            )
        } catch (e: Throwable) {
            Log.d(logTag, e.message.toString())
        }
    }

    /**
     * Frees the file first, then re-arms the timer when buffered messages remain. The test is on
     * string length, so any stored text of two or more characters, "[]" included, counts as
     * pending.
     */
    fun rescheduleIfPending() {
        releaseFileLock()
        val buffered = SecurePrefs.getDecryptedValue(context, fileName, bufferKey)
        if ((buffered?.length ?: 0) > 1) {
            scheduleTimer()
        }
    }

    fun mergeAndStore(main: JSONArray, buffered: JSONArray):JSONArray{
        var fileOutputStream: FileOutputStream? = null
        try {
            // Copying main through its string keeps the caller's array unchanged if a later step
            // fails.
            val merged = JSONArray(main.toString())
            for (j in 0 until buffered.length()) {
                merged.put(buffered.getJSONObject(j))
            }

            // MODE_PRIVATE truncates, so the file is replaced by main followed by the buffered
            // entries, in that order.
            fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE)
            fileOutputStream?.write(merged.toString().toByteArray())
            EncryptionUtils.getKeys(context)
            // The buffer key is removed only after the file write returned, so a failed write
            // leaves the buffered messages in place.
            context.getSharedPreferences(fileName, Context.MODE_PRIVATE)
                .edit()
                .remove(bufferKey)
                .apply()
            return merged
        } catch (t: Throwable) {
            Log.d(
                AnalyticsBufferManager::class.java.simpleName,
                "copyBufferToFile:Throwable" + t.localizedMessage
            )
            // On any failure the caller gets main back, as if nothing had been merged.
            return main 
        } finally {
            try {
                fileOutputStream?.close()
            } catch (e: IOException) {
                Log.d(
                    AnalyticsBufferManager::class.java.simpleName,
                    "copyBufferToFile:IOException" + e.localizedMessage
                )
            }
        }
    }

    fun installCrashHandler() {
        // Locking on the class and the companion flag means only the first instance in the process
        // installs the handler; that handler keeps that instance.
        synchronized(AnalyticsBufferManager::class.java) {
            if (!handlerInstalled) {
                handlerInstalled = true
                // The earlier handler is kept so the crash still reaches it after the flush.
                val previous = Thread.getDefaultUncaughtExceptionHandler()
                Thread.setDefaultUncaughtExceptionHandler { t, e ->
                    onUncaughtException(previous, this@AnalyticsBufferManager, t, e)
                }
            }
        }
    }

    companion object {
        private val executor: ExecutorService = Executors.newSingleThreadExecutor()

        @Volatile
        private var handlerInstalled = false

        val bufferLock = Object()
        private val fileLock = Object()

        private val pendingCrashBuffers: MutableList<CrashBufferEntry> =
            Collections.synchronizedList(mutableListOf())

        // Appends the message to the analytics file, or to the buffer when the file is busy.
        private fun writeMessageToFile(manager: AnalyticsBufferManager,msg:String) {
            // A busy file sends the message to the buffer rather than waiting, so this thread does
            // not block behind the holder of the file.
            if (manager.fileBusy){
                manager.appendToBuffer(msg)
                return
            }
            manager.acquireFileLock()
            try {
                val msgObj = JSONObject(msg)
                // The whole file is read, parsed, extended by one entry and written back; an empty
                // or absent file starts a new array.
                val buffered = readFile(manager.context, manager.fileName)

                val array = if (buffered.isNullOrEmpty()) JSONArray() else JSONArray(buffered)

                val fileOutputStream = manager.context.openFileOutput(manager.fileName, Context.MODE_PRIVATE)
                fileOutputStream.use {
                    array.put(array.length(), msgObj)
                    it.write(array.toString().toByteArray())
                }


            } catch (t: Throwable) {
                // Only an IOException moves the message to the buffer; on a JSONException or any
                // other error it is logged and not kept.
                if (t is IOException) {
                    Log.d(
                        AnalyticsBufferManager::class.java.simpleName,
                        "log:IOException" + t.localizedMessage
                    )
                    manager.appendToBuffer(msg)
                }else if (t is JSONException) {
                    Log.d(
                        AnalyticsBufferManager::class.java.simpleName,
                        "log:JSONException" + t.localizedMessage
                    )
                } else {
                    Log.d(
                        AnalyticsBufferManager::class.java.simpleName,
                        "log:Throwable" + t.localizedMessage
                    )
                }
            }
            finally {
                // The lock is released before the timer restarts, and both run even when the write
                // failed.
                manager.releaseFileLock()
                manager.scheduleTimer()
            }
        }


        fun readFile(context: Context, fileName: String): String {
            try {
                val file = File(context.filesDir, fileName)
                // A missing file is created empty, so the next read finds it, and the caller gets
                // "" to start a fresh array.
                if (!file.exists()) {
                    val fileOutputStream = context.openFileOutput(fileName, Context.MODE_PRIVATE)
                    fileOutputStream.close()
                    return ""
                }
                context.openFileInput(fileName).use { stream ->
                    return stream.readBytes().toString(Charsets.UTF_8)
                }
            }catch (e:FileNotFoundException){
                Log.d(
                    AnalyticsBufferManager::class.java.simpleName,
                    "readFileInputStream:FileNotFoundException" + e.localizedMessage
                )
            }
            catch (e:IOException){
                Log.d(
                    AnalyticsBufferManager::class.java.simpleName,
                    "readFileInputStream:IOException" + e.localizedMessage
                )
            }
            catch (t: Throwable) {
                Log.d(
                    AnalyticsBufferManager::class.java.simpleName,
                    "readFileInputStream:Throwable" + t.localizedMessage
                )
            }
            // Any read error also yields "", which callers treat like an empty file.
            return ""
        }

        private fun flushPendingCrashBuffers(manager: AnalyticsBufferManager) {
            // Walks the buffers of every registered instance, not only the one passed in, which is
            // used just for its log tag.
            for (entry in pendingCrashBuffers) {
                try {
                    val buffered = SecurePrefs.getDecryptedValue(entry.context, entry.fileName, entry.sharedPrefKey)
                    // Empty buffers are skipped, so their files are left untouched.
                    if (buffered == null || buffered.length <= 0) continue
                    val bufferArray = JSONArray(buffered)
                    val stored = readFile(entry.context, entry.fileName)
                    val events = if (stored.isEmpty()) JSONArray() else JSONArray(stored)
                    for (i in 0 until bufferArray.length()) {
                        events.put(bufferArray.getJSONObject(i))
                    }
                    // The buffered entries follow the events already in the file, then the buffer
                    // is cleared; an error on one entry is logged and the rest are still tried.
                    entry.context.openFileOutput(entry.fileName, Context.MODE_PRIVATE).use {
                        it.write(events.toString().toByteArray())
                    }
                    SecurePrefs.removeValue(entry.context, entry.fileName, entry.sharedPrefKey)
                } catch (e: Throwable) {
                    Log.e(
                        manager.logTag,
                        "flushBufferOnCrash: ${e.message}"
                    )
                }
            }
        }



        private fun onUncaughtException(
            previous: Thread.UncaughtExceptionHandler?,
            manager: AnalyticsBufferManager,
            t: Thread,
            e: Throwable
        ) {
            try {
                // The flush runs on the shared executor, after the writes queued before it, and is
                // awaited; any failure is ignored so the earlier handler is always called.
                executor.submit { flushPendingCrashBuffers(manager) }.get()
            } catch (_: Throwable) {
            }
            previous?.uncaughtException(t, e)
        }
    }


}
