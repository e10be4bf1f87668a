/*
 * Static front for a ThreadRunner: init must be called first, otherwise both run methods throw
 * IllegalStateException; a later init replaces the runner.
 */
package com.assaabloy.stg.cliq.android.common.util;

import org.apache.commons.lang3.Validate;

public final class ThreadUtil {
	private static volatile ThreadRunner threadRunner;

	public static void init(final ThreadRunner threadRunner) {
		Validate.notNull(threadRunner);
		ThreadUtil.threadRunner = threadRunner;
	}

	public static void runOnMainThread(final Runnable runnable) {
		validateInitialized();
		threadRunner.runOnMainThread(runnable);
	}

	public static void runOnNonMainThread(final Runnable runnable) {
		validateInitialized();
		threadRunner.runOnNonMainThread(runnable);
	}

	private static void validateInitialized() {
		// A null runner means init was never called, since init itself rejects null.
		if (threadRunner == null) {
			throw new IllegalStateException("ThreadUtil not initialized.");
		}
	}

	public interface ThreadRunner {
		void runOnMainThread(final Runnable runnable);

		void runOnNonMainThread(final Runnable runnable);
	}
}
