/*
 * Splits scanning into cycles on the handler: while started, a self-reposting task either starts
 * the downstream scanner and returns 25013 ms later, or stops it and returns 811 ms later,
 * depending on toggle.getAndSet(). stopScan cancels the task and stops downstream.
 */
package app.ble.scan;

import android.bluetooth.le.ScanFilter;
import android.os.Handler;

import app.cache.notify.BooleanFlag;

import java.util.Collection;

class DutyCycleScanner implements ScanController {

    private final Handler handler;

    private final ScanController downstream;

    private final BooleanFlag toggle =
            new BooleanFlag(false);

    private final Runnable cycleTask = new DutyCycleTask();

    private volatile ScanMode mode =
            ScanMode.MEDIUM;


    DutyCycleScanner(ScanController scanController, Handler handler) {
        this.downstream = scanController;
        this.handler = handler;
    }


    private class DutyCycleTask implements Runnable {
        @Override
        public void run() {
            // Removing itself first leaves one pending cycle, so a repeated startScan restarts
            // the timing instead of running two cycles.
            handler.removeCallbacks(this);
            if ( toggle.getAndSet() ) {
                downstream.startScan(mode);
                handler.postDelayed(this, 25013); //25 sec
            } else {
                downstream.stopScan();
                handler.postDelayed(this, 811); //~1 sec
            }
        }
    }


    private void stopNow() {
        // Cancelled before stopping so a pending cycle cannot start the scan again afterwards.
        handler.removeCallbacks(cycleTask);
        downstream.stopScan();
    }


    private void forwardFilters(Collection<ScanFilter> filters) {
        downstream.setScanFilters(filters);
    }


    @Override
    public void stopScan() {
        // Posted rather than run directly, so it comes after any cycle task posted earlier on the
        // same handler.
        handler.post(this::stopNow);
    }


    @Override
    public void startScan(ScanMode mode) {
        // Set on the caller's thread; the volatile field lets the handler thread see the new mode.
        this.mode = mode;
        toggle.set(true);
        handler.post(cycleTask);
    }


    @Override
    public void setScanFilters(Collection<ScanFilter> filters) {
        handler.post(() -> forwardFilters(filters));
    }
}
