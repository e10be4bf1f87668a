/*
 * Supplies one shared Handler bound to a dedicated HandlerThread, created lazily under a lock on
 * the first getInstance call. Every posted Runnable is run inside a try/catch, so an exception is
 * logged as an assertion instead of ending the background thread. Test helpers can replace or
 * clear the shared instance.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.util

import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import com.assaabloy.stg.cliq.go.android.domain.log.Logger

class BackgroundThreadHandler private constructor(looper: Looper) : Handler(looper) {
    companion object {
        private const val TAG = "BackgroundThreadHandler"
        private const val THREAD_NAME = "BackgroundThreadHandler.thread"
        private var instance: Handler? = null

        @JvmStatic
        @Synchronized
        fun getInstance(): Handler {
            if (instance == null) {
                val thread = HandlerThread(THREAD_NAME)
                thread.start()
                instance = BackgroundThreadHandler(thread.looper)
            }
            // The declared type is Handler, so a test replacement set through setInstance can be
            // any Handler.
            return instance as Handler
        }
    }

    private fun wrapCallback(callback: Runnable): Runnable {
        return Runnable {
            try {
                callback.run()
            } catch (all: Exception) {
                Logger.assertion(
                    TAG,
                    "Caught exception on background thread. Ignoring...",
                    all
                )
            }
        }
    }

    /**
     * Messages carrying a Runnable are re-obtained around the guarded wrapper. Messages without
     * one pass through unchanged to normal handling.
     */
    override fun dispatchMessage(msg: Message) {
        super.dispatchMessage(
            msg.callback?.let { Message.obtain(this, wrapCallback(it)) } ?: msg
        )
    }

    object CallFromTestsOnly {
        @JvmStatic
        fun resetInstance() {
            instance = null
        }

        @JvmStatic
        fun setInstance(handler: Handler) {
            instance = handler
        }
    }
}
