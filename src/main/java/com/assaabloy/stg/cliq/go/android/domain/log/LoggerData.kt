/*
 * Holds one log call as an immutable record: level, tag, whether it came from the static or
 * instance path, instance number, message and optional throwable. It also captures the creation
 * time and thread. The two factories fill in the origin flag and a shared no-reason object when no
 * throwable is given.
 */
package com.assaabloy.stg.cliq.go.android.domain.log

import androidx.annotation.VisibleForTesting
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

data class LoggerData @VisibleForTesting internal constructor(
    val level: Level,
    val tag: String,
    val isStaticLog: Boolean,
    val instanceCount: Int,
    val message: String,
    val reason: Throwable
) {
    /**
     * These body properties are outside the constructor, so equals, hashCode, toString and copy
     * ignore them. copy() captures a new time and thread.
     */
    private val timestamp: Date = Date()
    val threadId: Long = Thread.currentThread().id

    enum class Level {
        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR,
        ASSERTION;

        /**
         * This compares declaration order, so reordering the constants changes the result. For
         * example, WARNING.isAtLeast(INFO) is true because 3 >= 2.
         */
        fun isAtLeast(level: Level): Boolean {
            return this.ordinal >= level.ordinal
        }
    }

    /**
     * A new SimpleDateFormat is made on every call rather than shared, since that class is not
     * thread-safe.
     */
    fun getTimestamp(timestampPattern: String): String =
        SimpleDateFormat(timestampPattern, Locale.ROOT).format(timestamp)

    fun hasReason(): Boolean = NO_REASON != reason

    fun isAtLeastLevel(other: Level): Boolean = level.isAtLeast(other)

    companion object {
        // A single shared instance marks "no reason"; any other Throwable counts as a reason for
        // hasReason.
        private val NO_REASON = object : Throwable() {}

        @JvmStatic
        @JvmOverloads
        fun createInstanceLoggerData(
            level: Level,
            tag: String,
            instanceCount: Int,
            message: String,
            reason: Throwable = NO_REASON
        ): LoggerData {
            if (instanceCount <= 0) {
                throw IllegalArgumentException("The instance count must be greater than 0.")
            }

            return LoggerData(level, tag, false, instanceCount, message, reason)
        }

        @JvmStatic
        @JvmOverloads
        fun createStaticLoggerData(
            level: Level,
            tag: String,
            message: String,
            reason: Throwable = NO_REASON
        ): LoggerData {
            return LoggerData(level, tag, true, 0, message, reason)
        }
    }
}
