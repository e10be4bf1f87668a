/*
 * Runs periodic BLE scanning on pre-Lollipop devices with the deprecated startLeScan/stopLeScan
 * calls. One runnable on a handler stops the current scan. While the running flag is set, it
 * starts a new scan and reposts itself every SCAN_PERIOD_MILLIS. startScanning sets the flag and
 * replaces any pending cycle with an immediate one. stopScanning clears the flag, cancels the
 * pending cycle, stops the scan and posts ScanningStopped. The flag and the runnable are shared
 * between these calls and the handler's thread.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble;

import android.bluetooth.BluetoothAdapter;
import android.os.Handler;
import androidx.annotation.NonNull;

import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.ScanningStopped;
import com.assaabloy.stg.cliq.go.android.keyupdater.util.BackgroundThreadHandler;

class PreLollipopBleScanActivator implements BleScanActivatable {

    private static final String TAG = "PreLollipopBleScanActivator";

    /**
     * 7000 ms, so a scan started at t=0 is restarted at 7 s, 14 s, and so on.
     */
    private static final long SCAN_PERIOD_MILLIS = 7000;

    private final Logger logger = new Logger(this, TAG);
    private final BluetoothAdapter bluetoothAdapter;
    private final BluetoothAdapter.LeScanCallback mLeScanCallback;
    private final Handler handler;

    private Runnable runnable;
    private boolean running;

    PreLollipopBleScanActivator(final @NonNull BluetoothAdapter bluetoothAdapter,
                                final @NonNull BluetoothAdapter.LeScanCallback mLeScanCallback,
                                final @NonNull Handler handler) {
        this.mLeScanCallback = mLeScanCallback;
        // Created before the adapter and handler are assigned; this works because the runnable
        // reads those fields only when it runs.
        this.runnable = getNewRunnable();
        this.bluetoothAdapter = bluetoothAdapter;
        this.handler = handler;
        this.running = false;
    }

    PreLollipopBleScanActivator(final @NonNull BluetoothAdapter bluetoothAdapter) {
        this(bluetoothAdapter, new PreLollipopBleScanCallback(), BackgroundThreadHandler.getInstance());
    }

    @SuppressWarnings("deprecation")
    @Override
    public void startScanning(@NonNull final BleScanMode mode) {
        logger.debug(String.format("startScanning(mode=[%s])", mode));

        // The requested mode never changes how scanning runs; anything other than MED_POWER just
        // logs a warning.
        if (mode != BleScanMode.MED_POWER) {
            logger.warning("Unsupported on this device... Switching to balanced scan.");
        }

        running = true;
        // Removing first means repeated start calls leave one pending cycle instead of several
        // parallel chains.
        handler.removeCallbacks(runnable);
        handler.post(runnable);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void stopScanning() {
        logger.debug("stopScanning()");

        // Cleared first, so a cycle that runs after this point stops the scan without restarting
        // it.
        running = false;
        handler.removeCallbacks(runnable);
        bluetoothAdapter.stopLeScan(mLeScanCallback);
        EventBusProvider.post(new ScanningStopped());
    }

    private Runnable getNewRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                logger.verbose("run()");

                /* Restart the LE scan once every scan period while running */
                bluetoothAdapter.stopLeScan(mLeScanCallback);

                if (running) {
                    bluetoothAdapter.startLeScan(mLeScanCallback);
                    handler.postDelayed(this, SCAN_PERIOD_MILLIS);
                }
            }
        };
    }


    /**
     * Lets tests read or swap the scan-cycle runnable.
     */
    static final class CallFromTestsOnly {
        private CallFromTestsOnly() {}

        static Runnable getRunnable(final PreLollipopBleScanActivator classUnderTest) {
            return classUnderTest.runnable;
        }

        static void setRunnable(final PreLollipopBleScanActivator classUnderTest, final Runnable runnable) {
            classUnderTest.runnable = runnable;
        }
    }

}
