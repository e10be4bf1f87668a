/*
 * Legacy LeScanCallback that filters raw advertisements to one device type and reports them on the
 * event bus. For each named device it parses the record bytes and checks for type MOBILE_PD. For a
 * match, it posts BlePdScanFound when the repository has no entry for the MAC address, then always
 * posts BlePdStatusUpdated with the RSSI. Unnamed devices are logged and otherwise ignored.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.assaabloy.stg.cliq.android.common.util.ByteUtil;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.domain.UnmodifiableRepository;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.pd.BlePdScanFound;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.pd.BlePdStatusUpdated;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePd;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePdRepositoryFactory;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.scanrecord.AssaAbloyDeviceType;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.scanrecord.ScanRecord;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.scanrecord.ScanRecordParser;

import app.cache.notify.MacAddress;

import java.util.Locale;

class PreLollipopBleScanCallback implements BluetoothAdapter.LeScanCallback {

    private static final String TAG = "PreLollipopBleScanCallback";

    private final Logger logger = new Logger(this, TAG);
    /**
     * Only queried, to decide whether a sighted PD is new; this class never adds to it.
     */
    private final UnmodifiableRepository<MacAddress, BlePd> blePdRepository;

    PreLollipopBleScanCallback(@NonNull final UnmodifiableRepository<MacAddress, BlePd> blePdRepository) {
        this.blePdRepository = blePdRepository;
    }

    /**
     * Uses the repository from BlePdRepositoryFactory; the other constructor lets a caller supply
     * one.
     */
    PreLollipopBleScanCallback() {
        this(BlePdRepositoryFactory.getRepository());
    }

    @Override
    public void onLeScan(@NonNull BluetoothDevice device, int rssi, @NonNull byte[] scanRecordBytes) {

        // The raw advertisement is logged as hex, because on this API there is no parsed record to
        // print.
        logger.verbose(String.format(
                Locale.ROOT,
                "onLeScan(device=[%s], rssi=[%d], scanRecordBytes=[%s])",
                device,
                rssi,
                ByteUtil.toHexString(scanRecordBytes)));

        // A device with a null name produces no events; this also means the name passed to
        // BlePdScanFound is never null.
        if (device.getName() != null) {
            // Device has a name
            String macAddress = device.getAddress();

            ScanRecord scanRecord = parseScanRecord(scanRecordBytes);

            logger.verbose(String.format("Scan record for %s parsed to [%s]", macAddress, scanRecord));

            if (isBlePd(scanRecord)) {
                // For a PD not yet in the repository, the found event goes out before the status
                // update. A PD already known gets only the status update.
                if (isNewBlePd(device)) {
                    EventBusProvider.post(newScanBlePdFound(device, rssi));
                }

                EventBusProvider.post(newBlePdStatusUpdated(device, rssi));
            }
        }
    }

    /**
     * A non-private instance method rather than a direct static call, so a subclass can replace
     * the parsing.
     */
    ScanRecord parseScanRecord(final @NonNull byte[] scanRecordBytes) {
        return ScanRecordParser.parseScanRecord(scanRecordBytes);
    }

    boolean isBlePd(final @NonNull ScanRecord scanRecord) {
        // Enum identity check; any other device type, including null, gives false.
        return AssaAbloyDeviceType.MOBILE_PD == scanRecord.getDeviceType();
    }

    private boolean isNewBlePd(final @NonNull BluetoothDevice device) {
        return !blePdRepository.contains(new MacAddress(device.getAddress()));
    }

    @VisibleForTesting
    BlePdScanFound newScanBlePdFound(final @NonNull BluetoothDevice device, final int rssi) {
        return new BlePdScanFound(new MacAddress(device.getAddress()), device.getName(), rssi);
    }

    /**
     * Carries only address and RSSI, no name, and is posted on every PD sighting, new or not.
     */
    private static BlePdStatusUpdated newBlePdStatusUpdated(final @NonNull BluetoothDevice device, final int rssi) {
        return new BlePdStatusUpdated(new MacAddress(device.getAddress()), rssi);
    }
}
