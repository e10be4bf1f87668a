/*
 * Runs lambdas on or off the Android main thread, telling which thread it is on by comparing the
 * current thread id with the main looper's thread id.
 */
package com.assaabloy.stg.cliq.go.android

import android.os.Handler
import android.os.Looper

open class ThreadRunner(
    val mainThreadId: Long = Looper.getMainLooper().thread.id,
    val mainThreadHandler: Handler = Handler(Looper.getMainLooper())
) : ThreadUtil.ThreadRunner {
    private fun isRunningOnMainThread(): Boolean = Thread.currentThread().id == mainThreadId

    override fun runOnMainThread(runnable: () -> Unit) {
        // On the main thread the lambda runs at once; from any other thread it is posted and may
        // not have run yet when this returns.
        when (isRunningOnMainThread()) {
            true -> runOnCurrentThread(runnable)
            else -> mainThreadHandler.post(runnable)
        }
    }

    override fun runOnNonMainThread(runnable: () -> Unit) =
        when (isRunningOnMainThread()) {
            true -> runOnNewThread(runnable)
            else -> runOnCurrentThread(runnable)
        }

    open fun runOnCurrentThread(runnable: () -> Unit) = runnable()

    open fun runOnNewThread(runnable: () -> Unit) = Thread(runnable).start()
}
