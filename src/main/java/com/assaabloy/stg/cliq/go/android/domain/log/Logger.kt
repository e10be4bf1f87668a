/*
 * Routes log calls from two entry points to a process-wide set of listeners. A Logger instance
 * carries a tag and a per-class instance number from ClassCounters, and its level methods build
 * instance LoggerData records. The companion offers the same levels with an explicit tag and
 * builds static records. Both paths end in notifyListeners, which hands each record synchronously,
 * on the caller's thread, to every listener currently in LISTENERS. With no listener registered,
 * records are dropped.
 */
package com.assaabloy.stg.cliq.go.android.domain.log

import androidx.annotation.NonNull
import app.validation.Preconditions
import com.assaabloy.stg.cliq.go.android.domain.log.LoggerData.Level.ASSERTION
import com.assaabloy.stg.cliq.go.android.domain.log.LoggerData.Level.DEBUG
import com.assaabloy.stg.cliq.go.android.domain.log.LoggerData.Level.ERROR
import com.assaabloy.stg.cliq.go.android.domain.log.LoggerData.Level.INFO
import com.assaabloy.stg.cliq.go.android.domain.log.LoggerData.Level.VERBOSE
import com.assaabloy.stg.cliq.go.android.domain.log.LoggerData.Level.WARNING
import org.jetbrains.annotations.TestOnly
import java.util.concurrent.ConcurrentHashMap

/**
 * subject is not stored; it only selects the class whose counter the constructor increments. For
 * example, the first Logger created for a class gets instance number 1 and the second gets 2,
 * while an anonymous subject is counted under its superclass or interface.
 */
class Logger(subject: Any, private val tag: String) {

    /**
     * This starts at 1 for each class name, which matters because createInstanceLoggerData rejects
     * values at or below zero.
     */
    private val instanceCount: Int

    //region Instance functions

    private fun log(@NonNull level: LoggerData.Level, @NonNull message: String) {
        // The record is built here on the calling thread, so the timestamp and thread ID that
        // LoggerData captures at construction belong to the caller.
        notifyListeners(LoggerData.createInstanceLoggerData(level, tag, instanceCount, message))
    }

    private fun log(
        @NonNull level: LoggerData.Level,
        @NonNull message: String,
        @NonNull reason: Throwable
    ) {
        notifyListeners(
            LoggerData.createInstanceLoggerData(
                level,
                tag,
                instanceCount,
                message,
                reason
            )
        )
    }

    /** for Log.wtf() */
    fun assertion(@NonNull message: String) {
        log(ASSERTION, message)
    }

    /** for Log.wtf() */
    fun assertion(@NonNull message: String, @NonNull reason: Throwable) {
        log(ASSERTION, message, reason)
    }

    /** for Log.d() */
    fun debug(@NonNull message: String) {
        log(DEBUG, message)
    }

    /** for Log.d() */
    fun debug(@NonNull message: String, @NonNull reason: Throwable) {
        log(DEBUG, message, reason)
    }

    /** for Log.e() */
    fun error(message: String?) {
        // A null message becomes an empty string, so the record always has a non-null message. The
        // instance warning overloads do the same.
        log(ERROR, message ?: "")
    }

    /** for Log.e() */
    fun error(message: String?, @NonNull reason: Throwable) {
        log(ERROR, message ?: "", reason)
    }

    /** for Log.i() */
    fun info(@NonNull message: String) {
        log(INFO, message)
    }

    /** for Log.i() */
    fun info(@NonNull message: String, @NonNull reason: Throwable) {
        log(INFO, message, reason)
    }

    /** for Log.v() */
    fun verbose(@NonNull message: String) {
        log(VERBOSE, message)
    }

    /** for Log.v() */
    fun verbose(@NonNull message: String, @NonNull reason: Throwable) {
        log(VERBOSE, message, reason)
    }

    /** for Log.w() */
    fun warning(message: String?) {
        log(WARNING, message ?: "")
    }

    /** for Log.w() */
    fun warning(message: String?, @NonNull reason: Throwable) {
        log(WARNING, message ?: "", reason)
    }

    //endregion Instance functions

    //region Instance test functions - Please use them *only* in tests.

    @TestOnly
    object CallFromTestsOnly {
        /**
         * LISTENERS is shared by every Logger and by the static functions, so clearing it silences
         * all logging until listeners are registered again.
         */
        @JvmStatic
        fun clearListeners() {
            LISTENERS.clear()
        }
    }

    //endregion Instance test functions

    interface Listener {
        /**
         * This is called once per record for each registered listener. An exception thrown here
         * propagates to the logging call and skips the listeners not yet reached.
         */
        fun log(loggerData: LoggerData)
    }

    companion object {
        private const val DEV_TAG: String = "#~# #~# #~# Dev Log"

        /**
         * The key is the registration tag, not a log tag. The concurrent map lets registration run
         * alongside iteration. Iteration is weakly consistent, so a listener added during a notify
         * may or may not get that record.
         */
        private val LISTENERS = ConcurrentHashMap<String, Listener>()

        private fun notifyListeners(@NonNull loggerData: LoggerData) {
            for (listener in LISTENERS.values) {
                listener.log(loggerData)
            }
        }

        //region Static functions

        private fun log(
            @NonNull level: LoggerData.Level,
            @NonNull tag: String,
            @NonNull message: String
        ) {
            // Static records are marked isStaticLog with instance number 0, which is why they
            // bypass the positive-count check used for instance records.
            notifyListeners(LoggerData.createStaticLoggerData(level, tag, message))
        }

        private fun log(
            @NonNull level: LoggerData.Level,
            @NonNull tag: String,
            @NonNull message: String,
            @NonNull reason: Throwable
        ) {
            notifyListeners(LoggerData.createStaticLoggerData(level, tag, message, reason))
        }

        /** for Log.wtf() */
        @JvmStatic
        fun assertion(@NonNull tag: String, @NonNull message: String) {
            log(ASSERTION, tag, message)
        }

        /** for Log.wtf() */
        @JvmStatic
        fun assertion(@NonNull tag: String, @NonNull message: String, @NonNull reason: Throwable) {
            log(ASSERTION, tag, message, reason)
        }

        /** for Log.d() */
        @JvmStatic
        fun debug(@NonNull tag: String, @NonNull message: String) {
            log(DEBUG, tag, message)
        }

        /** for Log.d() */
        @JvmStatic
        fun debug(@NonNull tag: String, @NonNull message: String, @NonNull reason: Throwable) {
            log(DEBUG, tag, message, reason)
        }

        /** Logs the message as an assertion under the dev tag. */
        fun dev(@NonNull message: Any) {
            // Every dev overload logs at ASSERTION under DEV_TAG, so with AndroidLogger registered
            // it reaches Log.wtf. Any object is accepted and turned into text with toString.
            // Without @JvmStatic, Java code reaches these through Logger.Companion.
            assertion(DEV_TAG, message.toString())
        }

        /** Logs the message as an assertion under the dev tag; subject and tag are ignored. */
        fun dev(@NonNull subject: Any, @NonNull tag: String, @NonNull message: Any) {
            assertion(DEV_TAG, message.toString())
        }

        /** Logs the message and cause as an assertion under the dev tag. */
        fun dev(@NonNull message: Any, @NonNull cause: Throwable) {
            assertion(DEV_TAG, message.toString(), cause)
        }

        /** for Log.e() */
        @JvmStatic
        fun error(@NonNull tag: String, message: String?) {
            // Null becomes an empty string here. The static warning overloads, unlike the instance
            // ones, require a non-null message.
            log(ERROR, tag, message ?: "")
        }

        /** for Log.e() */
        @JvmStatic
        fun error(@NonNull tag: String, message: String?, @NonNull reason: Throwable) {
            log(ERROR, tag, message ?: "", reason)
        }

        /** for Log.i() */
        @JvmStatic
        fun info(@NonNull tag: String, @NonNull message: String) {
            log(INFO, tag, message)
        }

        /** for Log.i() */
        @JvmStatic
        fun info(@NonNull tag: String, @NonNull message: String, @NonNull reason: Throwable) {
            log(INFO, tag, message, reason)
        }

        @JvmStatic
        fun registerListener(@NonNull tag: String, @NonNull listener: Listener) {
            // Registering under a tag already in use replaces the earlier listener, so each tag
            // holds at most one listener.
            LISTENERS[tag] = listener
        }

        /** for Log.v() */
        @JvmStatic
        fun verbose(@NonNull tag: String, @NonNull message: String) {
            log(VERBOSE, tag, message)
        }

        /** for Log.v() */
        @JvmStatic
        fun verbose(@NonNull tag: String, @NonNull message: String, @NonNull reason: Throwable) {
            log(VERBOSE, tag, message, reason)
        }

        /** for Log.w() */
        @JvmStatic
        fun warning(@NonNull tag: String, @NonNull message: String) {
            log(WARNING, tag, message)
        }

        /** for Log.w() */
        @JvmStatic
        fun warning(@NonNull tag: String, @NonNull message: String, @NonNull reason: Throwable) {
            log(WARNING, tag, message, reason)
        }

        //endregion Static functions
    }

    /**
     * The tag check runs before the class counter is incremented, and instanceCount gets its only
     * assignment here.
     */
    init {
        Preconditions.checkNotEmpty(tag)
        instanceCount = ClassCounters.incrementCount(subject::class.java)
    }
}
