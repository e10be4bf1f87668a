/*
 * Dispatches runnables by thread: at construction it records the main looper's thread id and a
 * Handler on that looper, then compares each caller's thread id against it. Main-thread work runs
 * inline when the caller is already on the main thread and is otherwise queued to the handler to
 * run later. Background work runs inline off the main thread and otherwise on a newly started
 * Thread.
 */
package com.assaabloy.stg.cliq.android.common.util;

import android.os.Handler;
import android.os.Looper;

import org.apache.commons.lang3.Validate;

public class ThreadRunner implements ThreadUtil.ThreadRunner {
	private final long mainThreadId;
	private final Handler mainThreadHandler;

	public ThreadRunner() {
		this(Looper.getMainLooper());
	}

	private ThreadRunner(final Looper looper) {
		this(looper.getThread().getId(), new Handler(looper));
	}

	private ThreadRunner(final long mainThreadId, final Handler mainThreadHandler) {
		this.mainThreadId = mainThreadId;
		this.mainThreadHandler = mainThreadHandler;
	}

	@Override
	public void runOnMainThread(final Runnable runnable) {
		Validate.notNull(runnable);

		if (isRunningOnMainThread()) {
			runOnCurrentThread(runnable);
		} else {
			mainThreadHandler.post(runnable);
		}
	}

	@Override
	public void runOnNonMainThread(final Runnable runnable) {
		Validate.notNull(runnable);

		if (isRunningOnMainThread()) {
			runOnNewThread(runnable);
		} else {
			runOnCurrentThread(runnable);
		}
	}

	void runOnNewThread(final Runnable runnable) {
		final Thread thread = new Thread(runnable);
		thread.start();
	}

	private static void runOnCurrentThread(final Runnable runnable) {
		runnable.run();
	}

	private boolean isRunningOnMainThread() {
		return Thread.currentThread().getId() == mainThreadId;
	}
}
