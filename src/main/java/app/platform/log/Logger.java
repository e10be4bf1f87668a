package app.platform.log;

import android.util.Log;

/**
 * Per-object tagged logger of the lower layer. Each message is prefixed with the simple class name and
 * the identity hash of the object that owns the logger, so lines of two instances can be told apart.
 */
public final class Logger {
    private final String tag;
    private final String prefix;

    public Logger(Object owner, String tag) {
        this.tag = tag;
        this.prefix = "[" + owner.getClass().getSimpleName() + "@"
                + Integer.toHexString(System.identityHashCode(owner)) + "] ";
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void info(String tag, String message) {
        Log.i(tag, message);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, message);
    }

    public static void error(String tag, String message, Throwable cause) {
        Log.e(tag, message, cause);
    }

    public void verbose(String message) {
        Log.v(tag, prefix + message);
    }

    public void debug(String message) {
        Log.d(tag, prefix + message);
    }

    public void info(String message) {
        Log.i(tag, prefix + message);
    }

    public void infoWithCause(String message, Throwable cause) {
        Log.i(tag, prefix + message, cause);
    }

    /** Something worth noting that is not a problem: logged at info level. */
    public void notice(String message) {
        Log.i(tag, prefix + message);
    }

    public void warn(String message) {
        Log.w(tag, prefix + message);
    }

    public void warn(String message, Throwable cause) {
        Log.w(tag, prefix + message, cause);
    }

    public void warnWithCause(String message, Throwable cause) {
        Log.w(tag, prefix + message, cause);
    }

    public void error(String message) {
        Log.e(tag, prefix + message);
    }

    public void error(String message, Throwable cause) {
        Log.e(tag, prefix + message, cause);
    }

    public void fatal(String message) {
        Log.wtf(tag, prefix + message);
    }
}
