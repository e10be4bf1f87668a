/*
 * Provides tagged logging calls and fans each entry out to every registered listener. Static calls
 * are keyed only by a tag; instance calls also carry a per-class sequence number. Each call builds
 * a LoggerData and hands it synchronously, on the calling thread, to all listeners in the
 * process-wide map; filtering and output are left to the listeners. A Logger takes its number from
 * ClassCounters at construction, so the third Logger created for one class reports 3.
 */
package com.assaabloy.stg.cliq.android.common.util.log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.Validate;

public final class Logger {
    /**
     * Keyed by registration tag. The map's iteration order is unspecified, so listeners are called
     * in no fixed order.
     */
    private static final Map<String, Listener> LISTENERS = new ConcurrentHashMap<>();

    private final String tag;
    private final int instanceCount;

    public Logger(Object subject, String tag) {
        Validate.notNull(subject);
        Validate.notEmpty(tag);

        this.tag = tag;
        // Counting is by the subject's runtime class, not the tag, so two Loggers for the same
        // class with different tags still get distinct numbers. The subject itself is not kept.
        this.instanceCount = ClassCounters.incrementCount(subject.getClass());
    }

    public static void registerListener(String tag, Listener listener) {
        // Registering again under the same tag replaces the earlier listener instead of adding a
        // second one.
        LISTENERS.put(tag, listener);
    }

    private static void notifyListeners(LoggerData loggerData) {
        // A listener that throws stops delivery to the listeners after it, and the exception
        // reaches the caller of the logging method.
        for (Listener listener : LISTENERS.values()) {
            listener.log(loggerData);
        }
    }

    public static void verbose(String tag, String message) {
        log(LoggerData.Level.VERBOSE, tag, message);
    }

    public void verbose(String message) {
        log(LoggerData.Level.VERBOSE, message);
    }

    public void verbose(String message, Throwable reason) {
        log(LoggerData.Level.VERBOSE, message, reason);
    }

    public static void debug(String tag, String message) {
        log(LoggerData.Level.DEBUG, tag, message);
    }

    public void debug(String message) {
        log(LoggerData.Level.DEBUG, message);
    }

    public void debug(String message, Throwable reason) {
        log(LoggerData.Level.DEBUG, message, reason);
    }

    public static void info(String tag, String message) {
        log(LoggerData.Level.INFO, tag, message);
    }

    public void info(String message) {
        log(LoggerData.Level.INFO, message);
    }

    public static void warning(String tag, String message) {
        log(LoggerData.Level.WARNING, tag, message);
    }

    public void warning(String message) {
        log(LoggerData.Level.WARNING, message);
    }

    public void warning(String message, Throwable reason) {
        log(LoggerData.Level.WARNING, message, reason);
    }

    public static void error(String tag, String message, Throwable reason) {
        log(LoggerData.Level.ERROR, tag, message, reason);
    }

    public void error(String message) {
        log(LoggerData.Level.ERROR, message);
    }

    public void error(String message, Throwable reason) {
        log(LoggerData.Level.ERROR, message, reason);
    }

    public static void assertion(String tag, String message, Throwable reason) {
        log(LoggerData.Level.ASSERTION, tag, message, reason);
    }

    public void assertion(String message) {
        log(LoggerData.Level.ASSERTION, message);
    }

    public void assertion(String message, Throwable reason) {
        log(LoggerData.Level.ASSERTION, message, reason);
    }

    private static void log(LoggerData.Level level, String tag, String message) {
        notifyListeners(LoggerData.createStaticLoggerData(level, tag, message));
    }

    private static void log(LoggerData.Level level, String tag, String message, Throwable reason) {
        notifyListeners(LoggerData.createStaticLoggerData(level, tag, message, reason));
    }

    /**
     * Instance entries carry the count, which ClassCounters starts at 1, so it passes LoggerData's
     * greater-than-zero check.
     */
    private void log(LoggerData.Level level, String message) {
        notifyListeners(LoggerData.createInstanceLoggerData(level, tag, instanceCount, message));
    }

    private void log(LoggerData.Level level, String message, Throwable reason) {
        notifyListeners(LoggerData.createInstanceLoggerData(level, tag, instanceCount, message, reason));
    }

    public interface Listener {
        void log(LoggerData loggerData);
    }
}
