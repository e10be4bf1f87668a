/*
 * Adapts the platform BluetoothLeScanner to the start/stop contract. Each intensity becomes scan
 * settings, any scan running on the same callback is stopped, and a new unfiltered scan is
 * started. Stopping halts the scan and posts a ScanningStopped event on the event bus. Every start
 * and stop uses the same callback object, which the platform uses to match a stop to its scan. The
 * default callback is a new LollipopBleScanCallback.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble;

import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import androidx.annotation.RequiresApi;

import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.ScanningStopped;

import java.util.Collections;

/**
 * Twists the Android API to add a set of {@link #stopScanning()} and
 * {@link #startScanning(BleScanMode)} methods on a {@link BluetoothLeScanner}.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class LollipopBleScanActivator implements BleScanActivatable {

    private static final String TAG = "LollipopBleScanActivator";

    private final ScanCallback scanCallback;
    private final BluetoothLeScanner bluetoothLeScanner;
    private final Logger logger = new Logger(this, TAG);

    LollipopBleScanActivator(BluetoothLeScanner bluetoothLeScanner, ScanCallback scanCallback) {
        this.scanCallback = scanCallback;
        this.bluetoothLeScanner = bluetoothLeScanner;
    }

    LollipopBleScanActivator(BluetoothLeScanner bluetoothLeScanner) {
        this(bluetoothLeScanner, new LollipopBleScanCallback());
    }

    @Override
    public void startScanning(BleScanMode mode) {
        logger.debug(String.format("startScanning(mode=[%s])", mode));

        ScanSettings scanSettings;
        // LOW_POWER, MED_POWER and HI_POWER map to the platform's low power, balanced and low
        // latency modes. A null mode throws NullPointerException at the switch, and the default
        // branch fires for any constant without a case.
        switch (mode) {
            case HI_POWER:
                scanSettings = getHiPowerScanSettings();
                break;
            case MED_POWER:
                scanSettings = getBalancedScanSettings();
                break;
            case LOW_POWER:
                scanSettings = getLowPowerScanSettings();
                break;
            default:
                throw new UnsupportedOperationException(String.format("Unknown mode: [%s]", mode));
        }

        // Stopping first means a scan already running on this callback is replaced with the new
        // settings rather than left running.
        bluetoothLeScanner.stopScan(scanCallback);
        // An empty filter list means the scanner applies no filtering to results.
        bluetoothLeScanner.startScan(Collections.<ScanFilter>emptyList(), scanSettings, scanCallback);
    }

    @Override
    public void stopScanning() {
        logger.debug("stopScanning()");
        bluetoothLeScanner.stopScan(scanCallback);
        // Posted on every call, after the stop, even when no scan was running.
        EventBusProvider.post(new ScanningStopped());
    }

    private static ScanSettings getLowPowerScanSettings() {
        ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
        scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_POWER);
        return scanSettingsBuilder.build();
    }

    private static ScanSettings getBalancedScanSettings() {
        ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
        scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_BALANCED);
        return scanSettingsBuilder.build();
    }

    private static ScanSettings getHiPowerScanSettings() {
        ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
        scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
        return scanSettingsBuilder.build();
    }
}
