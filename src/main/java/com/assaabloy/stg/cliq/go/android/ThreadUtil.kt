/*
 * Holds one process-wide ThreadRunner that both helpers delegate to. init must be called before
 * either helper, because reading the unset lateinit field throws.
 */
package com.assaabloy.stg.cliq.go.android

object ThreadUtil {
    /**
     * Volatile so that a runner set on one thread is visible to all other threads.
     */
    @Volatile
    private lateinit var threadRunner: ThreadRunner

    fun init(threadRunner: ThreadRunner) {
        ThreadUtil.threadRunner = threadRunner
    }

    fun runOnMainThread(runnable: () -> Unit) = threadRunner.runOnMainThread(runnable)

    fun runOnNonMainThread(runnable: () -> Unit) = threadRunner.runOnNonMainThread(runnable)

    interface ThreadRunner {
        fun runOnMainThread(runnable: () -> Unit)
        fun runOnNonMainThread(runnable: () -> Unit)
    }
}
