package app.ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import app.cache.notify.MacAddress;
import app.chain.UninitializedException;

import java.util.Collection;

/**
 * Use this component to scan for BLE devices. Start scan using {@link #startScan()}. Set scan tuning
 * using {@link #setScanMode(ScanMode)}. You can also specify listeners using {@link #addListener(String,
 * ScanListener)}.
 */
public class BleCliqScanner {

    /**
     * Created eagerly, but the working implementation only exists after init.
     */
    private static final BleCliqScanner INSTANCE = new BleCliqScanner();

    /**
     * Volatile so requireImpl sees the instance published inside the synchronized block without
     * taking the lock.
     */
    private volatile BleCliqScannerImpl impl;


    private BleCliqScanner() {
        impl = null;
    }


    /**
     * @return BleCliqScanner instance
     */
    public static BleCliqScanner getInstance() {
        return INSTANCE;
    }


    /**
     * Keeps only the application context. Repeated calls keep the first implementation; later
     * contexts are ignored.
     */
    public void init(Context context) {
        Context applicationContext = context.getApplicationContext();
        BluetoothAdapter bluetoothAdapter = getBluetoothAdapter(applicationContext);

        if ( bluetoothAdapter == null || !hasBleFeature(applicationContext) ) {
            throw new UnsupportedOperationException(
                    "Invalid context. App does not support Bluetooth LE.");
        }

        // The null check is inside the lock so concurrent init calls build exactly one
        // implementation.
        synchronized (this) {
            if ( impl == null ) {
                impl = new BleCliqScannerImpl(applicationContext, bluetoothAdapter);
            }
        }
    }


    /**
     * Reads the field once so the value checked is the value returned. Throws
     * UninitializedException before init.
     */
    private BleCliqScannerImpl requireImpl() {
        BleCliqScannerImpl current = impl;

        if ( current == null ) {
            throw new UninitializedException("BleCliqScanner");
        }

        return current;
    }


    public BluetoothDevice getDevice(MacAddress address) {
        return requireImpl().getDevice(address);
    }


    /**
     * Requests the scanner to start scanning. Non-blocking.
     */
    public void startScan() {
        requireImpl().startScan();
    }


    /**
     * Requests the scanner to stop scanning. Non-blocking.
     */
    public void stopScan() {
        requireImpl().stopScan();
    }


    /**
     * Adds listener, that will be notified of scan evens. See {@link ScanListener}.
     *
     * @param listenerKey unique listener instance identifier
     * @param listener the listener itself
     */
    public void addListener(String listenerKey, ScanListener listener) {
        requireImpl().addListener2(listenerKey, listener);
    }


    /**
     * Modifies scan mode.
     *
     * @param scanMode new scan mode
     */
    public void setScanMode(ScanMode scanMode) {
        requireImpl().setScanMode(scanMode);
    }


    /**
     * @return are we scanning?
     */
    public boolean isScanning() {
        return requireImpl().isScanningSync();
    }


    private static BluetoothAdapter getBluetoothAdapter(Context context) {
        final BluetoothManager bluetoothManager =
                ContextCompat.getSystemService(context, BluetoothManager.class);
        // A missing BluetoothManager service is treated the same as a missing adapter.
        return bluetoothManager == null ? null : bluetoothManager.getAdapter();
    }


    private static boolean hasBleFeature(Context context) {
        return context.getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }


    public interface ScanListener {

        /**
         * A RuntimeException thrown here is logged, and the other listeners still receive the
         * result.
         */
        void onScanResult(ScanResult result);


        /**
         * @return collection of {@link ScanFilter ScanFilters} this listeners is interested in.
         * Returning
         * an empty collection opts in for all devices.
         */
        Collection<ScanFilter> getScanFilters();
    }
}
