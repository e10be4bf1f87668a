package app.cache.notify

import android.util.Log

/**
 * Runs the wrapped runnable and logs any exception it throws instead of letting it crash the application.
 */
internal class SafeRunnable(private val runnable: Runnable) : Runnable {
    override fun run() {
        // Only Exception is caught; an Error still propagates and ends the thread.
        try {
            runnable.run()
        } catch (e: Exception) {
            Log.wtf(
                "BackgroundThreadHandler",
                "Caught exception on background thread. Ignoring...",
                e
            )
        }
    }
}
