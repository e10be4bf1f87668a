/*
 * Turns one LoggerData record into a single text log line made of timestamp, level letter, tag,
 * meta info, message and, when there is a reason, the full indented stack trace of that reason and
 * each of its causes. format builds the line and calls the other helpers. The helpers share one
 * lazily cached main-thread id, which lets the main thread print as "M".
 */
package com.assaabloy.stg.cliq.android.common.util.log;

import android.os.Looper;

import java.util.Locale;

import org.apache.commons.lang3.Validate;

final class LoggerDataFormatter {
    /**
     * A platform line separator plus four spaces. The stack trace and every frame and cause line
     * begin with it, so they sit indented below the message.
     */
    private static final String CAUSE_NEW_INDENTED_LINE = String.format("%n    ");
    /**
     * Holds null until a main Looper exists. Because no value is stored while the Looper is
     * absent, the lookup runs again on each later call.
     */
    private static volatile Long mainThreadId;

    /**
     * The trace part begins with its own line break, so nothing separates it from the message
     * here. Example: "<time> D/Tag: [T=M] hello" has nothing after it when there is no reason.
     */
    static String format(final LoggerData loggerData) {
        return String.format(Locale.ROOT,
                "%s %s/%s: %s %s%s",
                loggerData.getTimestamp("yyyy-MM-dd HH:mm:ss.SSS"), //NOPMD hard coded logging format
                getLevelString(loggerData),
                loggerData.getTag(),
                getMetaInfo(loggerData),
                loggerData.getMessage(),
                getFullStackTrace(loggerData));
    }

    /**
     * Maps each listed level to one letter, so for example WARNING gives "W". Any level not listed
     * throws IllegalStateException.
     */
    static String getLevelString(final LoggerData loggerData) {
        final String levelString;
        switch (loggerData.getLevel()) {
            case VERBOSE:
                levelString = "V";
                break;
            case DEBUG:
                levelString = "D";
                break;
            case INFO:
                levelString = "I";
                break;
            case WARNING:
                levelString = "W";
                break;
            case ERROR:
                levelString = "E";
                break;
            case ASSERTION:
                levelString = "A";
                break;
            default:
                throw new IllegalStateException();
        }
        return levelString;
    }

    /**
     * Returns "" when there is no reason, so the trailing %s in format adds nothing.
     */
    private static String getFullStackTrace(final LoggerData loggerData) {
        final String result;
        if (loggerData.hasReason()) {
            final StringBuilder sb = new StringBuilder();
            sb.append(CAUSE_NEW_INDENTED_LINE);
            appendStackTraceRecursively(sb, loggerData.getReason());
            result = sb.toString();
        } else {
            result = "";
        }
        return result;
    }

    /**
     * Writes the throwable's toString and its frames, then recurses into getCause until it is
     * null. Frame lines get 4 + 8 = 12 spaces before "at", and cause lines get 4 spaces before "
     * Caused by: ".
     */
    private static void appendStackTraceRecursively(final StringBuilder sb, final Throwable throwable) {
        sb.append(throwable);
        for (final StackTraceElement element : getStackTrace(throwable)) {
            sb.append(CAUSE_NEW_INDENTED_LINE).append("        at ").append(element); //NOPMD hard coded indentation
        }
        final Throwable cause = throwable.getCause();
        if (cause != null) {
            sb.append(CAUSE_NEW_INDENTED_LINE).append(" Caused by: ");
            appendStackTraceRecursively(sb, cause);
        }
    }

    private static StackTraceElement[] getStackTrace(final Throwable throwable) {
        Validate.notNull(throwable);
        StackTraceElement[] stackTrace;
        try {
            stackTrace = throwable.getStackTrace();
        } catch (final NullPointerException e) {
            // getStackTrace() may throw NPE on some platforms; fall back to an empty trace
            stackTrace = new StackTraceElement[0];
        }
        return stackTrace;
    }

    /**
     * A static log shows only the thread, such as "[T=1234]". An instance log adds the count, such
     * as "[I=3, T=M]".
     */
    static String getMetaInfo(final LoggerData loggerData) {
        return loggerData.isStaticLog()
                ? String.format(Locale.ROOT, "[T=%s]", getThreadValue(loggerData.getThreadId()))
                : String.format(Locale.ROOT, "[I=%d, T=%s]", loggerData.getInstanceCount(), getThreadValue(loggerData.getThreadId()));
    }

    /**
     * Gives "M" only when the main thread id is known and equal to this id. Otherwise it gives the
     * numeric id.
     */
    private static String getThreadValue(final long currentThreadId) {
        final Long mainThreadId = getMainThreadId();
        return mainThreadId != null && mainThreadId.equals(currentThreadId) ? "M" : String.valueOf(currentThreadId);
    }

    // Looper.getMainLooper() may return null (e.g. when run by tests); null is returned then
    private static Long getMainThreadId() {
        Long result = mainThreadId;
        if (result == null) {
            // Takes the class lock and reads the field again, so only one thread queries the
            // Looper and stores the result.
            synchronized (LoggerDataFormatter.class) {
                result = mainThreadId;
                if (result == null) {
                    final Looper mainLooper = Looper.getMainLooper();
                    if (mainLooper == null) {
                        result = null;
                    } else {
                        result = mainLooper.getThread().getId();
                    }
                    // A null result is stored too, which leaves the field null so the next call
                    // tries again.
                    mainThreadId = result;
                }
            }
        }
        return result;
    }
}
