/*
 * Wraps another scan activator and spaces out calls to it on a shared background handler. Each
 * start or stop request only records the wanted state in one shared runnable and posts it, delayed
 * until 500 ms after its last run. When it runs, it stamps the time, drops its other queued posts
 * and applies only the latest state, so a burst of requests collapses into one call.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble;

import android.os.Handler;
import androidx.annotation.VisibleForTesting;

import com.assaabloy.stg.cliq.android.common.util.TimeUtil;
import com.assaabloy.stg.cliq.go.android.keyupdater.util.BackgroundThreadHandler;

import org.apache.commons.lang3.Validate;

/**
 * A dampening Bluetooth scanner activator.
 *
 * A scan mode change is executed no sooner than 500 ms after the previous one.
 */
class DelayedBleScanActivator implements BleScanActivatable {

    @VisibleForTesting
    static final class CallFromTestsOnly {
        static final long DELAY_MILLIS = 500L;
    }

    private static final long DELAY_MILLIS = CallFromTestsOnly.DELAY_MILLIS;

    private final Handler handler = BackgroundThreadHandler.getInstance();
    private final FutureScanAction futureScanAction;

    DelayedBleScanActivator(BleScanActivatable bleScanActivatable) {
        futureScanAction = new FutureScanAction(bleScanActivatable, handler);
    }

    @Override
    public void startScanning(BleScanMode mode) {
        Validate.notNull(mode);

        futureScanAction.scanMode = mode;
        futureScanAction.shouldScan = true;
        postFutureScanAction();
    }

    @Override
    public void stopScanning() {
        futureScanAction.shouldScan = false;
        postFutureScanAction();
    }

    private void postFutureScanAction() {
        // Example: a last run at 1000 and now 1200 gives a 300 ms wait; now 1700 gives -200, which
        // is clamped to 0, so the runnable posts at once.
        long timeToWait = futureScanAction.lastInvocationTimeMillis + DELAY_MILLIS - TimeUtil.currentTimeMillis();
        handler.postDelayed(futureScanAction, timeToWait < 0 ? 0 : timeToWait);
    }

    private static class FutureScanAction implements Runnable {

        /**
         * Starts at 0, so the first request computes a large negative wait and runs without delay.
         */
        volatile long lastInvocationTimeMillis;
        volatile BleScanMode scanMode;
        volatile boolean shouldScan = false;

        private final BleScanActivatable bleScanActivatable;
        private final Handler handler;

        FutureScanAction(BleScanActivatable bleScanActivatable, Handler handler) {
            this.bleScanActivatable = bleScanActivatable;
            this.handler = handler;
        }

        @Override
        public void run() {
            lastInvocationTimeMillis = TimeUtil.currentTimeMillis();
            // Each request posted its own copy of this runnable. Removing the pending copies keeps
            // a burst from calling the wrapped activator once per request.
            handler.removeCallbacks(this);

            if (shouldScan) {
                bleScanActivatable.startScanning(scanMode);
            } else {
                bleScanActivatable.stopScanning();
            }
        }

    }
}
