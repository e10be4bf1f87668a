/*
 * Holds one immutable log entry: level, tag, message, optional throwable, creation time and the id
 * of the creating thread. Static entries have no instance count; instance entries need a positive
 * one. Entries without a throwable store a private sentinel, so the field is never null. The count
 * and reason getters throw when the entry lacks them, so callers check isStaticLog or hasReason
 * first.
 */
package com.assaabloy.stg.cliq.android.common.util.log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.lang3.Validate;

class LoggerData {
    // Sentinel marking log data that carries no reason.
    private static final Throwable NO_REASON = new Throwable() {
    };

    enum Level {
        VERBOSE,
        DEBUG,
        INFO,
        WARNING,
        ERROR,
        ASSERTION;

        /**
         * Compares by declaration order, so with DEBUG as the threshold every level except VERBOSE
         * passes.
         */
        boolean isAtLeast(Level level) {
            Validate.notNull(level);

            return ordinal() >= level.ordinal();
        }
    }

    private final Date timestamp = new Date();
    private final Level level;
    private final String tag;
    private final boolean staticLog;
    private final int instanceCount;
    private final String message;
    private final Throwable reason;
    private final long threadId;

    private LoggerData(Level level, String tag, boolean staticLog, int instanceCount,
                       String message, Throwable reason) {
        Validate.notNull(level);
        Validate.notEmpty(tag);
        // null is rejected here; the no-reason factories pass the sentinel instead.
        Validate.notNull(reason);

        this.level = level;
        this.tag = tag;
        this.staticLog = staticLog;
        this.instanceCount = instanceCount;
        // A null message becomes the string "null", so getMessage never returns null.
        this.message = String.valueOf(message);
        this.reason = reason;
        // Captured at construction, so this is the thread that called the Logger, not the one a
        // listener later writes on.
        this.threadId = Thread.currentThread().getId();
    }

    static LoggerData createStaticLoggerData(Level level, String tag, String message) {
        return createStaticLoggerData(level, tag, message, NO_REASON);
    }

    static LoggerData createStaticLoggerData(Level level, String tag, String message, Throwable reason) {
        return new LoggerData(level, tag, true, 0, message, reason);
    }

    static LoggerData createInstanceLoggerData(Level level, String tag, int instanceCount, String message) {
        return createInstanceLoggerData(level, tag, instanceCount, message, NO_REASON);
    }

    static LoggerData createInstanceLoggerData(Level level, String tag, int instanceCount, String message, Throwable reason) {
        Validate.isTrue(instanceCount > 0, "The instance count must be greater than 0.");
        return new LoggerData(level, tag, false, instanceCount, message, reason);
    }

    String getTimestamp(String timestampPattern) {
        // A new SimpleDateFormat is made per call because that class is not thread-safe.
        // Locale.ROOT keeps the output independent of the device locale.
        SimpleDateFormat dateFormat = new SimpleDateFormat(timestampPattern, Locale.ROOT);
        return dateFormat.format(timestamp);
    }

    Level getLevel() {
        return level;
    }

    boolean isAtLeastLevel(Level otherLevel) {
        return level.isAtLeast(otherLevel);
    }

    String getTag() {
        return tag;
    }

    boolean isStaticLog() {
        return staticLog;
    }

    int getInstanceCount() {
        if (staticLog) {
            throw new UnsupportedOperationException("Cannot get instance count for static log data.");
        }
        return instanceCount;
    }

    String getMessage() {
        return message;
    }

    boolean hasReason() {
        // Throwable does not override equals, so this is an identity check against the sentinel.
        return !NO_REASON.equals(reason);
    }

    Throwable getReason() {
        if (!hasReason()) {
            throw new UnsupportedOperationException("Cannot get reason for log data without reason.");
        }
        return reason;
    }

    long getThreadId() {
        return threadId;
    }
}
