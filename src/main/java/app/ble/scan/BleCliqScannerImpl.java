/*
 * Keeps the scanner's shared state (listeners, pause reasons, mode, Bluetooth-on, scan-requested
 * and scanning flags) and turns it into start or stop calls on a throttling, duty-cycling, native
 * scanner chain. Public requests, Bluetooth state broadcasts and local pause broadcasts change the
 * state through serialExecutor's write methods and then call applyState, while queries go through
 * its read methods. Native scan events come back through ScanEventBroadcaster, which updates the
 * scanning flag, broadcasts local start, stop and failure intents and fans results out to every
 * listener.
 */
package app.ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import app.cache.notify.BackgroundThreadHandler;
import app.cache.notify.MacAddress;
import d.a.a.a.c.util.ReadWriteLockHelper;
import app.function.Function;
import app.platform.log.Logger;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

class BleCliqScannerImpl {

    private final ScanController scanner;

    private final Function<MacAddress, BluetoothDevice> deviceResolver;

    private final Map<String, BleCliqScanner.ScanListener> listeners = new HashMap<>();

    private final Set<String> pauseReasons = new HashSet<>();

    private final Logger logger = new Logger(this, "BleCliqScannerImpl");

    private ScanMode scanMode = ScanMode.MEDIUM;

    private boolean bluetoothOn;

    private boolean scanRequested;

    private boolean scanning;

    private final ReadWriteLockHelper serialExecutor = new ReadWriteLockHelper();


    BleCliqScannerImpl(Context context, BluetoothAdapter adapter) {
        // Seeded from the adapter; afterwards only Bluetooth state broadcasts change it.
        bluetoothOn = adapter.isEnabled();

        BleStateReceiver stateReceiver =
                new BluetoothStateTracker(this);

        ScanPauseReceiver pauseReceiver =
                new ScanPauseTracker();

        Context applicationContext =
                context.getApplicationContext();

        deviceResolver = address -> resolveDevice(adapter, address);

        // One Handler for all three layers, so their posted work runs in posting order on that
        // handler's looper thread.
        Handler scanHandler = BackgroundThreadHandler.getOrCreateInstance();

        // throttling -> duty cycling -> native scanner
        scanner = new ThrottlingScanner(
                new DutyCycleScanner(
                        new BasicScanner(
                                scanHandler,
                                adapter,
                                new ScanEventBroadcaster(applicationContext)),
                        scanHandler),
                scanHandler);

        // Registered last, so a broadcast that arrives at once already finds the scanner chain
        // built.
        stateReceiver.register(applicationContext);
        pauseReceiver.register(applicationContext);
    }


    private void applyFilters() {
        // Union of every listener's filters; the set drops duplicates, e.g. two listeners
        // returning the same filter give one entry.
        Set<ScanFilter> filters = new HashSet<>(listeners.size());
        for ( BleCliqScanner.ScanListener listener : listeners.values() ) {
            filters.addAll(listener.getScanFilters());
        }
        scanner.setScanFilters(filters);
    }



    private void applyState() {
        // Scans only when all three hold. Example: Bluetooth on and scan requested, but one pause
        // reason present, so the chain is told to stop.
        boolean shouldScan = bluetoothOn && scanRequested && pauseReasons.isEmpty();
        if ( shouldScan ) {
            // Called on every change, so the chain can receive repeated start or stop calls for an
            // unchanged state.
            scanner.startScan(scanMode);
        } else {
            scanner.stopScan();
        }
    }


    private void setMode(ScanMode mode) {
        scanMode = mode;
        scheduleApply();
    }


    /**
     * Called from ScanEventBroadcaster as native start, stop and failure events arrive;
     * isScanningSync reads the result.
     */
    private void notifyScanState(boolean scanning) {
        serialExecutor.checkWithWriteLock(new ScanningStateTask(this, scanning));
    }


    private void addListener(String key, BleCliqScanner.ScanListener listener) {
        listeners.put(key, listener);
        // Each new or replaced listener recomputes the combined filter set; adding under an
        // existing key replaces the old listener.
        updateFilters();
    }


    private void markBluetoothOn() {
        bluetoothOn = true;
        scheduleApply();
    }


    private void markBluetoothOff() {
        bluetoothOn = false;
        scheduleApply();
    }


    private void scheduleApply() {
        serialExecutor.runWithWriteLock(this::applyState);
    }


    private boolean isBluetoothOnSync() {
        return serialExecutor.checkWithReadLock(this::isBluetoothOn);
    }


    private boolean isBluetoothOn() {
        return bluetoothOn;
    }


    boolean isScanRequestedSync() {
        return serialExecutor.checkWithReadLock(this::isScanRequested);
    }


    private boolean isScanRequested() {
        return scanRequested;
    }


    // Entry point for ScanningStateTask, which cannot reach the private setter.
    public static boolean setScanningState(BleCliqScannerImpl owner, boolean scanning) {
        owner.setScanning(scanning);
        return scanning;
    }


    private boolean setScanning(boolean scanning) {

        this.scanning = scanning;
        return scanning;
    }


    boolean isScanningSync() {
        return serialExecutor.checkWithReadLock(this::isScanning);
    }


    private boolean isScanning() {
        return scanning;
    }


    private void markScanDisabled() {
        scanRequested = false;
        scheduleApply();
    }


    private void markScanEnabled() {
        scanRequested = true;
        scheduleApply();
    }


    private static BluetoothDevice resolveDevice(BluetoothAdapter adapter, MacAddress address) {
        // Builds the device from the address text alone, with no scan needed.
        return adapter.getRemoteDevice(address.toString());
    }


    BluetoothDevice getDevice(MacAddress address) {
        return deviceResolver.apply(address);
    }


    void setScanMode(ScanMode scanMode) {
        serialExecutor.runWithWriteLock(() -> setMode(scanMode));
    }


    void stopScan() {
        // Checked first so a repeated stop while already stopped schedules nothing; startScan and
        // the Bluetooth handlers below follow the same pattern.
        if ( isScanRequestedSync() ) {
            serialExecutor.runWithWriteLock(this::markScanDisabled);
        }
    }


    void startScan() {
        if ( !isScanRequestedSync() ) {
            serialExecutor.runWithWriteLock(this::markScanEnabled);
        }
    }


    void addListener2(String listenerKey, BleCliqScanner.ScanListener listener) {
        serialExecutor.runWithWriteLock(() -> addListener(listenerKey, listener));
    }


    private void handleBluetoothOff() {
        if ( isBluetoothOnSync() ) {
            serialExecutor.runWithWriteLock(this::markBluetoothOff);
        }
    }


    private void updateFilters() {
        serialExecutor.runWithWriteLock(this::applyFilters);
    }


    private void notifyListeners(ScanResult scanResult) {
        // Each listener is called in turn; a RuntimeException from one is logged and the rest
        // still get the result.
        for ( BleCliqScanner.ScanListener listener : listeners.values() ) {
            try {
                listener.onScanResult(scanResult);
            } catch ( RuntimeException e ) {
                logger.error("Caught exception when notifying listener.", e);
            }
        }
    }


    private void postResult(ScanResult scanResult) {
        // Delivery goes through the read method since it only reads the listener map.
        serialExecutor.runWithReadLock(()
                -> notifyListeners(scanResult));
    }


    private void handleBluetoothOn() {
        if ( !isBluetoothOnSync() ) {
            serialExecutor.runWithWriteLock(this::markBluetoothOn);
        }
    }


    private static class BluetoothStateTracker extends BleStateReceiver {

        private final BleCliqScannerImpl owner;


        BluetoothStateTracker(BleCliqScannerImpl owner) {
            this.owner = owner;
        }


        @Override
        protected void onBluetoothOn() {
            owner.handleBluetoothOn();
        }


        @Override
        protected void onBluetoothOff() {
            owner.handleBluetoothOff();
        }
    }


    /**
     * Receives BasicScanner's events on the scan handler thread and turns them into the scanning
     * flag plus local intents.
     */
    private class ScanEventBroadcaster implements ScanEventListener {

        private final LocalBroadcastManager broadcaster;


        ScanEventBroadcaster(Context context) {
            this.broadcaster = LocalBroadcastManager.getInstance(context);
        }


        private void broadcast(Intent intent) {
            broadcaster.sendBroadcast(intent);
        }


        @Override
        public void onStop() {
            logger.debug("Scanning stopped");
            notifyScanState(false);
            broadcast(new Intent(
                    "BleCliqScanner.ACTION_SCAN_STOPPED"));
        }


        @Override
        public void onStart() {
            logger.debug("Scanning started");
            notifyScanState(true);
            broadcast(new Intent(
                    "BleCliqScanner.ACTION_SCAN_STARTED"));
        }


        @Override
        public void onResult(ScanResult result) {
            postResult(result);
        }


        @Override
        public void onFailed(int errorCode) {
            logger.warn("Scan failed with error " + errorCode);
            // A failure clears the scanning flag as a stop does, and the broadcast carries the
            // platform error code.
            notifyScanState(false);
            broadcast(new Intent("BleCliqScanner.ACTION_SCAN_FAILED")
                    .putExtra("BleCliqScanner.EXTRA_ERROR_CODE", errorCode));
        }
    }


    /**
     * Pause reasons form a set: scanning stays paused while any reason is present.
     */
    private class ScanPauseTracker extends ScanPauseReceiver {

        @Override
        void onForceResume() {
            serialExecutor.runWithWriteLock(this::clearPauseReasons);
        }


        private void clearPauseReasons() {
            if ( !pauseReasons.isEmpty() ) {
                // Drops every reason at once, whoever added them.
                pauseReasons.clear();
                scheduleApply();
            }
        }


        @Override
        void onPause(String pauseReason) {
            serialExecutor.runWithWriteLock(() -> addPauseReason(pauseReason));
        }


        private void addPauseReason(String pauseReason) {
            boolean changed = pauseReasons.add(pauseReason);
            // Only the first reason changes the outcome of applyState, so only it triggers a
            // reapply; adding a reason already present changes nothing.
            if ( changed && pauseReasons.size() == 1 ) {
                scheduleApply();
            }
        }


        @Override
        void onResume(String resumeReason) {
            serialExecutor.runWithWriteLock(() -> removePauseReason(resumeReason));
        }


        private void removePauseReason(String resumeReason) {
            boolean changed = pauseReasons.remove(resumeReason);
            // Example: with pauses a and b, resuming a leaves b so nothing changes; resuming b
            // empties the set and scanning is reapplied. Unknown reasons are ignored.
            if ( changed && pauseReasons.isEmpty() ) {
                scheduleApply();
            }
        }
    }
}
