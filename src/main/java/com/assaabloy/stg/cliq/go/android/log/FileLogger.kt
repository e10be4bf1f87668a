/*
 * Writes log entries to a LogFile on a dedicated background thread, and can hand that file to a
 * mail app. Callers on any thread pass entries to log, which queues those at DEBUG or above and
 * posts a drain task to a Handler owned by HandlerThread. prepare must run once to create the
 * LogFile, the drain task and the thread. Until that thread has built its Handler, entries wait in
 * the queue and are written by the next drain that gets posted. getInstance hands out one shared
 * instance built around a ConcurrentLinkedQueue.
 */
package com.assaabloy.stg.cliq.go.android.log

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.domain.log.LoggerData
import com.assaabloy.stg.cliq.go.android.domain.log.LoggerDataFormatter
import com.assaabloy.stg.cliq.go.android.domain.log.LoggerException
import java.io.IOException
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean

open class FileLogger(
    loggerDataQueue: Queue<LoggerData>
) : Logger.Listener {

    /**
     * Written by HandlerThread and read by logging threads, so it is volatile; it stays null until
     * that thread has run Looper.prepare.
     */
    @Volatile
    private var handler: Handler? = null
    private var handlerThread: HandlerThread? = null
    private val needsPreparation = AtomicBoolean(true)
    var logFile: LogFile? = null
    private var logToFileRunnable: LogToFileRunnable? = null
    private val logger = Logger(this, "FileLogger")
    private val loggerDataQueue: Queue<LoggerData>

    init {
        this.loggerDataQueue = loggerDataQueue
    }

    /**
     * Logging threads add to the queue while the handler thread polls it, hence a concurrent
     * queue.
     */
    private constructor() : this(ConcurrentLinkedQueue<LoggerData>())

    private fun handlerPostIfReady(runnable: Runnable?) {
        // Copied to a local so the null check and the post use the same value even if the field
        // changes between them.
        val handler = handler
        if (handler != null && runnable != null) {
            handler.post(runnable)
        }
    }

    private fun prepareHandler() {
        handlerThread = HandlerThread()
        handlerThread!!.start()
    }

    private fun prepareLogFile(logName: String) {
        try {
            logFile = LogFile(logName)
        } catch (e: IOException) {
            throw LoggerException(
                String.format("Could not create LogFile instance with path %s.",
                logName), e)
        }

    }

    override fun log(loggerData: LoggerData) {
        if (loggerData.isAtLeastLevel(LOGGING_LEVEL)) {
            loggerDataQueue.add(loggerData)
            handlerPostIfReady(logToFileRunnable)
        }
    }

    open fun mailLogFile(activity: Activity) {
        if (logFile != null) {
            handlerPostIfReady(MailLogRunnable(activity, logFile!!))
        }
    }

    fun prepare(logName: String) {
        // getAndSet makes preparation happen at most once, even when two threads call prepare
        // together; if prepareLogFile throws, the flag stays false and later calls do nothing.
        if (needsPreparation.getAndSet(false)) {
            logger.debug("Preparing FileLogger")
            prepareLogFile(logName)
            logToFileRunnable = LogToFileRunnable()
            prepareHandler()
        }
    }

    inner class HandlerThread : Thread() {

        private val donePreparing = AtomicBoolean(false)

        val isDonePreparing: Boolean
            get() = donePreparing.get()

        override fun run() {
            Looper.prepare()
            // Handler() binds to this thread's Looper, so every posted runnable runs here, one at
            // a time.
            handler = Handler()
            donePreparing.set(true)
            Looper.loop()
        }

    }

    inner class LogToFileRunnable : Runnable {

        override fun run() {
            var loggerData: LoggerData? = null
            try {
                val logFile = logFile
                loggerData = loggerDataQueue.poll()
                // Drains everything queued so far; several posts for one burst of entries are
                // harmless because later runs find the queue empty.
                while (loggerData != null) {
                    logFile!!.writeLog(String.format("%s%n",
                            LoggerDataFormatter.format(loggerData)))
                    loggerData = loggerDataQueue.poll()
                }
            } catch (e: IOException) {
                throw LoggerException("Unable to write log to file.", e)
            }

        }

    }

    companion object {

        const val TAG = "FileLogger"
        private val LOGGING_LEVEL = LoggerData.Level.DEBUG
        private var instance: FileLogger? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): FileLogger {
            if (instance == null) {
                instance = FileLogger()
            }
            return instance!!
        }
    }

    object CallFromTestsOnly {

        @JvmStatic
        fun getHandlerThread(fileLogger: FileLogger): FileLogger.HandlerThread? {
            return fileLogger.handlerThread
        }

        @JvmStatic
        fun getLogFile(fileLogger: FileLogger): LogFile? {
            return fileLogger.logFile
        }

        @JvmStatic
        fun setHandler(fileLogger: FileLogger, handler: Handler) {
            fileLogger.handler = handler
        }

        @JvmStatic
        fun setInstance(fileLogger: FileLogger) {
            instance = fileLogger
        }

        @JvmStatic
        fun setLogFile(fileLogger: FileLogger, logFile: LogFile) {
            fileLogger.logFile = logFile
        }

    }
}
