/*
 * Drives the platform BluetoothLeScanner through one scan callback, keeping the wanted filters,
 * settings and a scanning flag. Each change updates that state and calls applyScanState, which
 * stops the native scan and restarts it only while the flag is set, so the native scan follows the
 * flag. Start, stop and failure are reported to a ScanEventListener, and platform callbacks are
 * re-posted to the handler so results and failures reach the listener on the handler's thread.
 */
package app.ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Handler;

import app.platform.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Basic faculties of the scanner. This component translates Android's BluetoothLE API for
 * performing BLE scans into simpler API in terms of this application.
 */
class BasicScanner implements ScanController {

    /**
     * Built once, so startScan can detect a mode change by comparing them with the current
     * settings.
     */
    private static final ScanSettings HIGH_SETTINGS =
            buildSettings(ScanSettings.SCAN_MODE_LOW_LATENCY);

    private static final ScanSettings BALANCED_SETTINGS =
            buildSettings(ScanSettings.SCAN_MODE_BALANCED);

    private static final ScanSettings LOW_SETTINGS =
            buildSettings(ScanSettings.SCAN_MODE_LOW_POWER);

    private final Logger logger =
            new Logger(this, "BasicScanner");

    private final Handler handler;

    private final ScanCallback callback;

    private final BluetoothAdapter adapter;

    private final ScanEventListener listener;

    private final List<ScanFilter> filters = new ArrayList<>();

    private ScanSettings settings =
            BALANCED_SETTINGS;

    /**
     * Desired state rather than a guarantee: applyScanState starts the native scan only when this
     * is true, and failed applies or scan failures reset it.
     */
    private boolean scanning =
            false;


    BasicScanner(Handler handler, BluetoothAdapter adapter, ScanEventListener listener) {
        this.handler = handler;
        this.adapter = adapter;
        this.listener = listener;
        this.callback = new ScanResultCallback();
    }


    private static ScanSettings buildSettings(int mode) {

        ScanSettings.Builder builder = new ScanSettings.Builder()
                .setReportDelay(0)
                .setScanMode(mode);

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
            // Android M and later: report every matching advertisement, match aggressively and
            // allow the most advertisements per filter.
            builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES)
                    .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                    .setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
        }

        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ) {
            // Android O and later: only legacy advertisements, on every PHY the controller
            // supports.
            builder.setLegacy(true)
                    .setPhy(ScanSettings.PHY_LE_ALL_SUPPORTED);
        }

        return builder.build();
    }


    @Override
    public void setScanFilters(Collection<ScanFilter> filters) {
        logger.debug("setScanFilters(" + filters + ")");
        this.filters.clear();
        this.filters.addAll(filters);
        // A failed reapply while scanning means the native scan is no longer running, so the flag
        // drops and the listener hears onStop; when idle, nothing is reported.
        if ( !applyScanState() && scanning ) {
            scanning = false;
            listener.onStop();
        }
    }


    private boolean applyScanState() {
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        // A missing scanner object, as with Bluetooth off, counts as failure; callers then correct
        // the scanning flag.
        if ( scanner == null ) {
            logger.warn("BT seems to be disabled.");
            return false;
        }

        try {
            final boolean enabled = adapter.isEnabled();
            // Only logged: the scanner call is still attempted, and an IllegalStateException from
            // it is caught below.
            if ( !enabled ) {
                logger.warn("BT adapter is disabled " +
                        "according to the native API. Proceeding anyway...");
            }
            // Stopping first means every call leaves at most one registration of the callback,
            // carrying the current filters and settings.
            scanner.stopScan(callback);
            if ( scanning ) {
                scanner.startScan(filters, settings, callback);
                logger.info("Scan started");
            } else {
                logger.info("Scan stopped");
            }
            return true;
        } catch ( IllegalStateException e ) {
            logger.warnWithCause("Unable to invoke BLE scanner. BT probably disabled.", e);
            return false;
        }
    }


    @Override
    public void startScan(ScanMode mode) {
        logger.debug("startScan(" + mode + ")");
        ScanSettings current = settings;
        ScanSettings requested;
        switch ( mode ) {
            default:
            case MEDIUM:
                requested = BALANCED_SETTINGS;
                break;
            case HIGH:
                requested = HIGH_SETTINGS;
                break;
            case LOW:
                requested = LOW_SETTINGS;
                break;
        }
        settings = requested;
        if ( scanning ) {
            // Already scanning: restart only if the settings object changed, e.g. MEDIUM to HIGH;
            // MEDIUM to MEDIUM does nothing. A failed restart is reported as a stop.
            if ( !current.equals(settings) && !applyScanState() ) {
                listener.onStop();
                scanning = false;
            }
        } else {
            // Set before applying because applyScanState starts the native scan only when this
            // flag is true; on failure it is reset with no listener call.
            scanning = true;
            if ( applyScanState() ) {
                listener.onStart();
            } else {
                scanning = false;
            }
        }
    }


    @Override
    public void stopScan() {
        logger.debug("stopScan()");
        if ( scanning ) {
            scanning = false;
            // The listener hears onStop even if the native stop call failed, since the flag is
            // already cleared.
            if ( applyScanState() ) {
                logger.verbose("Successfully invoked stopScan() on native scanner");
            }
            listener.onStop();
        }
    }


    private class ScanResultCallback extends ScanCallback {

        /**
         * Runs on the handler; clears the flag and reports onFailed, with no separate onStop.
         */
        private void handleFailure(int errorCode) {
            scanning = false;
            listener.onFailed(errorCode);
        }


        private void handleBatch(List<ScanResult> results) {
            // Null entries in a batch are skipped, as null single results are in onScanResult.
            for ( ScanResult result : results ) {
                if ( result != null ) {
                    listener.onResult(result);
                }
            }
        }


        private void handleResult(ScanResult scanResult) {
            listener.onResult(scanResult);
        }


        @Override
        public void onScanResult(int callbackType, ScanResult scanResult) {
            if ( scanResult == null ) {
                return;
            }
            handler.post(() -> handleResult(scanResult));
        }


        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            handler.post(() -> handleBatch(results));
        }


        @Override
        public void onScanFailed(int errorCode) {
            handler.post(() -> handleFailure(errorCode));
        }
    }
}
