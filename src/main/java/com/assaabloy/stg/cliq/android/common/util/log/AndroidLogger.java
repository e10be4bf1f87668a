/*
 * Forwards each log entry to the Android system log. It picks the Log method that matches the
 * entry's level and passes the throwable along only when the entry carries one. Every branch uses
 * the entry's tag unchanged and builds its text the same way: the formatter's meta info followed
 * by the message.
 */
package com.assaabloy.stg.cliq.android.common.util.log;

import android.util.Log;

import java.util.Locale;

public class AndroidLogger implements Logger.Listener {
    @Override
    public void log(LoggerData loggerData) {
        // Every current Level constant has a case, so the default throws only if a new constant is
        // added without a matching branch here.
        switch (loggerData.getLevel()) {
            case VERBOSE:
                logVerbose(loggerData);
                break;
            case DEBUG:
                logDebug(loggerData);
                break;
            case INFO:
                logInfo(loggerData);
                break;
            case WARNING:
                logWarning(loggerData);
                break;
            case ERROR:
                logError(loggerData);
                break;
            // ASSERTION is the one level that is not sent to one of Log's ordinary priority
            // methods; it goes through Log.wtf instead.
            case ASSERTION:
                logAssertion(loggerData);
                break;
            default:
                throw new UnsupportedOperationException(String.format("Unknown log level %s.", loggerData.getLevel()));
        }
    }

    private static void logVerbose(LoggerData loggerData) {
        // hasReason tells a real throwable apart from the no-reason sentinel, so the sentinel is
        // never printed as a stack trace.
        if (loggerData.hasReason()) {
            Log.v(loggerData.getTag(), getFormattedMessage(loggerData), loggerData.getReason());
        } else {
            Log.v(loggerData.getTag(), getFormattedMessage(loggerData));
        }
    }

    private static void logDebug(LoggerData loggerData) {
        if (loggerData.hasReason()) {
            Log.d(loggerData.getTag(), getFormattedMessage(loggerData), loggerData.getReason());
        }  else {
            Log.d(loggerData.getTag(), getFormattedMessage(loggerData));
        }
    }

    private static void logInfo(LoggerData loggerData) {
        if (loggerData.hasReason()) {
            Log.i(loggerData.getTag(), getFormattedMessage(loggerData), loggerData.getReason());
        } else {
            Log.i(loggerData.getTag(), getFormattedMessage(loggerData));
        }
    }

    private static void logWarning(LoggerData loggerData) {
        if (loggerData.hasReason()) {
            Log.w(loggerData.getTag(), getFormattedMessage(loggerData), loggerData.getReason());
        } else {
            Log.w(loggerData.getTag(), getFormattedMessage(loggerData));
        }
    }

    private static void logError(LoggerData loggerData) {
        if (loggerData.hasReason()) {
            Log.e(loggerData.getTag(), getFormattedMessage(loggerData), loggerData.getReason());
        } else {
            Log.e(loggerData.getTag(), getFormattedMessage(loggerData));
        }
    }

    private static void logAssertion(LoggerData loggerData) {
        if (loggerData.hasReason()) {
            Log.wtf(loggerData.getTag(), getFormattedMessage(loggerData), loggerData.getReason());
        } else {
            Log.wtf(loggerData.getTag(), getFormattedMessage(loggerData));
        }
    }

    private static String getFormattedMessage(LoggerData loggerData) {
        // Locale.ROOT keeps the formatting independent of the device locale. The result is the
        // meta info, one space, then the message, e.g. "<meta> Door opened".
        return String.format(Locale.ROOT, "%s %s", LoggerDataFormatter.getMetaInfo(loggerData), loggerData.getMessage());
    }
}
