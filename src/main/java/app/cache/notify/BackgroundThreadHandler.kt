package app.cache.notify

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs posted runnables on its handler thread with their exceptions caught and logged.
 */
class BackgroundThreadHandler : Handler {
    /**
     * Posted runnables are wrapped so an exception is logged instead of ending the handler thread;
     * other messages pass unchanged.
     */
    override fun dispatchMessage(msg: Message) {
        //Wrap in safe runnable
        super.dispatchMessage((msg.callback?.let { Message.obtain(this, wrap(it)) }) ?: msg)
    }

    /**
     * Instances come only from getOrCreateInstance.
     */
    private constructor(looper: Looper) : super(looper) {}

    private fun wrap(runnable: Runnable): Runnable {
        return SafeRunnable(runnable)
    }

    companion object {
        private val threadCounter = AtomicInteger()

        @Volatile
        private var instance: Handler? = null

        /**
         * Returns the stored instance if there is one, else starts a new handler thread and returns a handler on it.
         */
        @JvmStatic
        fun getOrCreateInstance(): Handler {
            return if (instance == null) {
                val threadName =
                    "BackgroundThreadHandler.thread" + threadCounter.getAndIncrement()
                // Each new thread gets a distinct name from threadCounter.
                val thread = HandlerThread(threadName)
                // The thread must be started before its looper is read.
                thread.start()
                BackgroundThreadHandler(
                    thread.looper
                ).also { instance = it }
            } else {
                instance!!
            }
        }
    }
}
