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

import app.cache.notify.MacAddress;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.external.ble.pd.RequestBlePdSelect;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.RequestStartScanningIfNotBusy;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePdRepositoryFactory;
import com.assaabloy.stg.cliq.go.android.main.pds.ProgrammingDeviceJobsTest;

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

    /**
     * The user opens the PD selection (it asks for a scan), the PD advertises until the app lists
     * it, and the user selects it.
     */
    public static void select(StandInBluetoothPd pd) throws InterruptedException {
        EventBusProvider.post(new RequestStartScanningIfNotBusy());
        final MacAddress mac = new MacAddress(pd.getMacAddress());
        if (!ProgrammingDeviceJobsTest.waitFor(() -> {
            advertise(pd, -60);
            return BlePdRepositoryFactory.getRepository().contains(mac);
        })) {
            throw new AssertionError("the app found no PD " + mac);
        }
        EventBusProvider.post(new RequestBlePdSelect(mac));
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
