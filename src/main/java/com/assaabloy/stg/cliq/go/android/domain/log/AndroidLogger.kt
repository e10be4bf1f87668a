/*
 * Forwards each LoggerData record to android.util.Log at the matching priority, acting as a
 * Logger.Listener that only receives records once it is registered with Logger.registerListener.
 * The public log method picks one private helper per level. Each helper builds the text from
 * LoggerDataFormatter metadata plus the message, and passes the throwable only when the record
 * carries a real reason.
 */
package com.assaabloy.stg.cliq.go.android.domain.log

import android.util.Log
import com.assaabloy.stg.cliq.go.android.domain.log.LoggerData.Level.ASSERTION
import com.assaabloy.stg.cliq.go.android.domain.log.LoggerData.Level.DEBUG
import com.assaabloy.stg.cliq.go.android.domain.log.LoggerData.Level.ERROR
import com.assaabloy.stg.cliq.go.android.domain.log.LoggerData.Level.INFO
import com.assaabloy.stg.cliq.go.android.domain.log.LoggerData.Level.VERBOSE
import com.assaabloy.stg.cliq.go.android.domain.log.LoggerData.Level.WARNING
import java.util.Locale

class AndroidLogger : Logger.Listener {

    override fun log(loggerData: LoggerData) {
        val level = loggerData.level

        // Each of the six Level constants maps to exactly one Log priority, and ASSERTION goes to
        // Log.wtf.
        when (level) {
            VERBOSE -> logVerbose(loggerData)
            DEBUG -> logDebug(loggerData)
            INFO -> logInfo(loggerData)
            WARNING -> logWarning(loggerData)
            ERROR -> logError(loggerData)
            ASSERTION -> logAssertion(loggerData)
        }
    }

    /**
     * The result is the metadata string, one space, then the message. Locale.ROOT keeps the
     * formatting independent of the device locale.
     */
    private fun getFormattedMessage(loggerData: LoggerData): String =
        String.format(Locale.ROOT, "%s %s", LoggerDataFormatter.getMetaInfo(loggerData), loggerData.message)

    /**
     * hasReason is false for the shared NO_REASON object that LoggerData uses when no throwable
     * was given, so that object never reaches Log and no stack trace is printed for it.
     */
    private fun logAssertion(loggerData: LoggerData) {
        if (loggerData.hasReason()) {
            Log.wtf(loggerData.tag, getFormattedMessage(loggerData), loggerData.reason)
        } else {
            Log.wtf(loggerData.tag, getFormattedMessage(loggerData))
        }
    }

    /**
     * The remaining helpers repeat the same reason check, each with its own Log method.
     */
    private fun logDebug(loggerData: LoggerData) {
        if (loggerData.hasReason()) {
            Log.d(loggerData.tag, getFormattedMessage(loggerData), loggerData.reason)
        } else {
            Log.d(loggerData.tag, getFormattedMessage(loggerData))
        }
    }

    private fun logError(loggerData: LoggerData) {
        if (loggerData.hasReason()) {
            Log.e(loggerData.tag, getFormattedMessage(loggerData), loggerData.reason)
        } else {
            Log.e(loggerData.tag, getFormattedMessage(loggerData))
        }
    }

    private fun logInfo(loggerData: LoggerData) {
        if (loggerData.hasReason()) {
            Log.i(loggerData.tag, getFormattedMessage(loggerData), loggerData.reason)
        } else {
            Log.i(loggerData.tag, getFormattedMessage(loggerData))
        }
    }

    private fun logVerbose(loggerData: LoggerData) {
        if (loggerData.hasReason()) {
            Log.v(loggerData.tag, getFormattedMessage(loggerData), loggerData.reason)
        } else {
            Log.v(loggerData.tag, getFormattedMessage(loggerData))
        }
    }

    private fun logWarning(loggerData: LoggerData) {
        if (loggerData.hasReason()) {
            Log.w(loggerData.tag, getFormattedMessage(loggerData), loggerData.reason)
        } else {
            Log.w(loggerData.tag, getFormattedMessage(loggerData))
        }
    }

    companion object {
        const val TAG = "AndroidLogger"
    }
}
