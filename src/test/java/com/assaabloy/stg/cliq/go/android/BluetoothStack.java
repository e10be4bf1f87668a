package com.assaabloy.stg.cliq.go.android;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.ArrayList;

import standin.device.StandInBluetoothPd;

/**
 * The phone's Bluetooth stack (Robolectric's shadows) carrying a stand-in programming device: its
 * advertisements reach the app's running LE scans whose filters they pass, and the app's connectGatt
 * to its address reaches its GATT services.
 */
public final class BluetoothStack {

    private BluetoothStack() {
    }

    /** The PD is in reach: a connectGatt to its address connects to it. */
    public static StandInBluetoothPd inReach(StandInBluetoothPd pd) {
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(pd.getMacAddress()))
                .setGattConnectionInterceptor(gatt -> {
                    final ShadowBluetoothGatt shadow = shadowOf(gatt);
                    final StandInBluetoothPd.Gatt server = pd.newGatt();
                    for (final BluetoothGattService service : server.services) {
                        shadow.addDiscoverableService(service);
                    }
                    shadow.allowCharacteristicNotification(server.notify);
                    shadow.setGattCallback(server.link(shadow.getGattCallback()));
                    new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(pd.getMacAddress()));
                });
        return pd;
    }

    /** One advertisement of the PD, heard by the running scans it passes. */
    public static void advertise(StandInBluetoothPd pd, int rssi) {
        final ScanResult result = pd.advertisement(rssi);
        final ShadowBluetoothLeScanner scanner =
                shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        for (final ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
            if (scan.scanCallback() != null && (scan.scanFilters().isEmpty()
                    || scan.scanFilters().stream().anyMatch((ScanFilter filter) -> filter.matches(result)))) {
                scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
            }
        }
    }
}
