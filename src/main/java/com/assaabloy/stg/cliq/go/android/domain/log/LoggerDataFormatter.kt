/*
 * Formats one LoggerData entry as a single text line: timestamp, a one-letter level, "tag/",
 * bracketed meta info and the message. If the entry has a reason, the throwable and its chain of
 * causes follow on indented lines. The main thread id is read once from the main Looper and cached
 * in a volatile field under a class lock. Tests can preset it through CallFromTestsOnly. A thread
 * id equal to it prints as "M".
 */
package com.assaabloy.stg.cliq.go.android.domain.log

import android.os.Looper
import java.util.Locale

object LoggerDataFormatter {
    private const val CAUSE_CAUSED_BY = " Caused by: "
    private const val CAUSE_AT = "        at "
    /**
     * %n is the platform line separator, so each frame line is a separator, four spaces, then
     * CAUSE_AT's eight spaces and "at ".
     */
    private val CAUSE_NEW_INDENTED_LINE = String.format("%n    ")

    private const val TIMESTAMP_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS"

    /**
     * Stays null until the first successful lookup or a test preset. It is volatile so the
     * unlocked first read in getMainThreadId sees a value written on another thread.
     */
    @Volatile
    private var mainThreadId: Long? = null

    /**
     * Appends the throwable's toString, then one indented "at" line per frame, then recurses into
     * each cause with a "Caused by:" line. A cause with an unreadable stack trace gets its header
     * line and no frames.
     */
    private fun appendStackTraceRecursively(stringBuilder: StringBuilder, cause: Throwable) {
        stringBuilder.append(cause)
        getStackTrace(cause).forEach { ste ->
            stringBuilder.append(CAUSE_NEW_INDENTED_LINE)
                .append(CAUSE_AT)
                .append(ste)
        }

        cause.cause?.let {
            stringBuilder.append(CAUSE_NEW_INDENTED_LINE)
                .append(CAUSE_CAUSED_BY)
            appendStackTraceRecursively(stringBuilder, it)
        }
    }

    /**
     * With no reason this returns an empty string, so the last %s in format adds nothing.
     * Otherwise the leading indented newline puts the trace below the message.
     */
    private fun getFullStackTrace(loggerData: LoggerData): String {
        return if (loggerData.hasReason()) {
            val stringBuilder = StringBuilder()
            stringBuilder.append(CAUSE_NEW_INDENTED_LINE)
            appendStackTraceRecursively(stringBuilder, loggerData.reason)
            stringBuilder.toString()
        } else {
            ""
        }
    }

    /**
     * The value is checked without the lock, then again inside it, so only one thread queries the
     * Looper. A null result is not cached, so the lookup repeats on later calls.
     */
    private fun getMainThreadId(): Long? {
        return mainThreadId ?: (synchronized(LoggerDataFormatter::class.java) {
            mainThreadId ?: run {
                val mainThreadId = getThreadId(Looper.getMainLooper())
                this@LoggerDataFormatter.mainThreadId = mainThreadId
                mainThreadId
            }
        })
    }

    // Reading the stack trace may fail with a NullPointerException; an empty array is used then.
    private fun getStackTrace(exception: Throwable): Array<out StackTraceElement> {
        return try {
            exception.stackTrace
        } catch (exception: NullPointerException) {
            arrayOf()
        }
    }

    /**
     * Null when either the looper or its thread is null.
     */
    private fun getThreadId(looper: Looper?): Long? = looper?.thread?.id

    /**
     * For example, main id 1 and current id 1 give "M", while current id 57 gives "57". If the
     * main id is unknown, the number is always printed.
     */
    private fun getThreadValue(currentThreadId: Long): String {
        val mainThreadId = getMainThreadId()

        return if (mainThreadId != null && mainThreadId == currentThreadId) {
            "M"
        } else {
            currentThreadId.toString()
        }
    }

    /**
     * The result looks like "<timestamp> D/Tag: [I=3, T=M] message" with any trace appended.
     * Locale.ROOT keeps the output independent of the device locale.
     */
    fun format(loggerData: LoggerData): String {
        return String.format(
            Locale.ROOT,
            "%s %s/%s: %s %s%s",
            loggerData.getTimestamp(TIMESTAMP_FORMAT),
            getLevelString(loggerData),
            loggerData.tag,
            getMetaInfo(loggerData),
            loggerData.message,
            getFullStackTrace(loggerData)
        )
    }

    fun getLevelString(loggerData: LoggerData): String {
        return when (loggerData.level) {
            LoggerData.Level.VERBOSE -> "V"
            LoggerData.Level.DEBUG -> "D"
            LoggerData.Level.INFO -> "I"
            LoggerData.Level.WARNING -> "W"
            LoggerData.Level.ERROR -> "E"
            LoggerData.Level.ASSERTION -> "A"
        }
    }

    /**
     * A non-static entry with instance count 3 on the main thread gives "[I=3, T=M]". A static
     * entry on thread 42 gives "[T=42]".
     */
    fun getMetaInfo(loggerData: LoggerData): String {
        // For static logs, only the instance count is omitted.
        return if (loggerData.isStaticLog) {
            String.format(
                Locale.ROOT,
                "[T=%s]",
                getThreadValue(loggerData.threadId)
            )
        } else {
            val instanceCount = loggerData.instanceCount
            val threadNumber = loggerData.threadId
            String.format(
                Locale.ROOT,
                "[I=%d, T=%s]",
                instanceCount,
                getThreadValue(threadNumber)
            )
        }
    }

    object CallFromTestsOnly {
        /**
         * Provides a way to provide main thread id for unit test where [Looper] object is never available.
         */
        fun setMainThreadId(mainThreadId: Long) {
            // This overrides any cached value without taking the lock, and later getMainThreadId
            // calls return it without touching Looper.
            LoggerDataFormatter.mainThreadId = mainThreadId
        }
    }
}
