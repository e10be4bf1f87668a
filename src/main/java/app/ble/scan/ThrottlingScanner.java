/*
 * Limits downstream start and stop calls to one per 1009 ms window: each call only records the
 * wanted state in pending and schedules flushTask, which forwards whichever state is latest.
 */
package app.ble.scan;

import android.bluetooth.le.ScanFilter;
import android.os.Handler;

import java.util.Collection;

class ThrottlingScanner implements ScanController {

    private final ScanController downstream;

    private final Handler handler;

    private final Runnable flushTask = new Runnable() {
        @Override
        public void run() {
            lastUpdate = System.currentTimeMillis();
            // Calls in one window each post flushTask for the same target time; the first run
            // removes the rest, so a burst becomes one downstream call.
            handler.removeCallbacks(this);
            if ( pending ) {
                downstream.startScan(mode);
            } else {
                downstream.stopScan();
            }
        }
    };

    private volatile long lastUpdate;

    private volatile ScanMode mode =
            ScanMode.MEDIUM;

    private volatile boolean pending =
            false;



    ThrottlingScanner(ScanController downstream, Handler handler) {
        this.downstream = downstream;
        this.handler = handler;
    }


    private void scheduleFlush() {
        final long target = lastUpdate + 1009; //1 sec
        long left = target - System.currentTimeMillis();
        // Example: lastUpdate 10000 and now 10300 gives 709 ms; now 12000 gives a negative value,
        // so it runs at once. lastUpdate starts at 0, so the first flush is immediate.
        handler.postDelayed(flushTask, left < 0 ? 0 : left);
    }


    @Override
    public void stopScan() {
        pending = false;
        scheduleFlush();
    }


    @Override
    public void startScan(ScanMode mode) {
        this.mode = mode;
        pending = true;
        scheduleFlush();
    }


    private void forwardFilters(Collection<ScanFilter> filters) {
        downstream.setScanFilters(filters);
    }


    @Override
    public void setScanFilters(Collection<ScanFilter> filters) {
        handler.post(() -> forwardFilters(filters));
    }
}
