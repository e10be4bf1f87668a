/*
 * Receives scan results from the platform BLE scanner on API 21 and later, and turns sightings of
 * one device type into event-bus messages. Single results and batched results both go through
 * handleScanResult. That method drops devices with no name or no scan record, parses the
 * advertisement bytes, and keeps only records of type MOBILE_PD. For each kept sighting it posts
 * BlePdScanFound if the repository has no entry for the MAC address, then always posts
 * BlePdStatusUpdated with the RSSI. onScanFailed maps the error code to a follow-up message, or to
 * none.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.os.Build;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.domain.UnmodifiableRepository;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.RequestStartScanningIfNotBusy;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.SuggestDisableBluetooth;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.pd.BlePdScanFound;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.pd.BlePdStatusUpdated;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePd;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePdRepositoryFactory;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.scanrecord.AssaAbloyDeviceType;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.scanrecord.ScanRecord;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.scanrecord.ScanRecordParser;

import java.util.List;
import app.cache.notify.MacAddress;

import java.util.Locale;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
class LollipopBleScanCallback extends ScanCallback {

    private static final String TAG = "LollipopBleScanCallback";

    private final Logger logger = new Logger(this, TAG);
    /**
     * Only read here, to decide whether a sighted device is new. Nothing in this class adds to it,
     * so a device keeps producing found events until its address is in the repository.
     */
    private final UnmodifiableRepository<MacAddress, BlePd> blePdRepository;

    /**
     * Lets the caller supply the repository; the no-argument constructor below uses the one from
     * BlePdRepositoryFactory.
     */
    LollipopBleScanCallback(@NonNull final UnmodifiableRepository<MacAddress, BlePd> blePdRepository) {
        this.blePdRepository = blePdRepository;
    }

    LollipopBleScanCallback() {
        this(BlePdRepositoryFactory.getRepository());
    }

    @Override
    public void onScanResult(final int callbackType, @NonNull final ScanResult result) {
        // callbackType is only logged; every result is handled the same way whatever triggered the
        // callback.
        logger.verbose(String.format(
                Locale.ROOT, "onScanResult(callbackType=[%d], result=[%s])", callbackType, result));

        handleScanResult(result);
    }

    @Override
    public void onBatchScanResults(@NonNull final List<ScanResult> results) {
        logger.debug(String.format(Locale.ROOT, "onBatchScanResults(results=[%s])", results));
        for (ScanResult result : results) {
            handleScanResult(result);
        }
    }

    private void handleScanResult(final @NonNull ScanResult result) {

        BluetoothDevice device = result.getDevice();

        // Unnamed devices are rejected before any parsing, and the found event carries
        // device.getName(), so that name is never null there.
        if (device.getName() == null) {
            logger.verbose(String.format(Locale.ROOT, "Found device with no name (device=[%s])", device));
        } else {
            // Device has a name
            String macAddress = device.getAddress();

            // Without this return, getBytes() below would be called on null; a named device with
            // no record is logged and skipped.
            if (result.getScanRecord() == null) {
                logger.verbose(String.format(Locale.ROOT, "Found device with no scan record (device=[%s])", device));
                return;
            }

            ScanRecord scanRecord = parseScanRecord(result.getScanRecord().getBytes());

            final boolean isBlePd = isBlePd(scanRecord);
            // Used only in the log line below.
            final String deviceTypeLabel = isBlePd ? "pd;" : "";

            logger.verbose(String.format("Scan record for %s parsed to type [%s], data [%s]", macAddress, deviceTypeLabel, scanRecord));

            if (isBlePd) {
                handleBlePdDetected(result, device);
            }
        }
    }

    private void handleBlePdDetected(@NonNull final ScanResult result,
                                     @NonNull final BluetoothDevice device) {
        // The found event is posted before the status update, so for a new device both are sent,
        // in that order, with the same RSSI.
        if (isNewBlePd(device)) {
            EventBusProvider.post(newScanBlePdFound(device, result.getRssi()));
        }
        EventBusProvider.post(newBlePdStatusUpdated(device, result.getRssi()));
    }

    @Override
    public void onScanFailed(final int errorCode) {
        logger.error(String.format(Locale.ROOT, "onScanFailed(errorCode=[%s])", getReadableErrorCode(errorCode)));

        // SCAN_FAILED_APPLICATION_REGISTRATION_FAILED asks the user to turn Bluetooth off.
        // SCAN_FAILED_ALREADY_STARTED posts nothing, since a scan is already active. Any other
        // code, for example SCAN_FAILED_INTERNAL_ERROR, asks for scanning to restart if nothing
        // else is busy.
        if (errorCode == ScanCallback.SCAN_FAILED_APPLICATION_REGISTRATION_FAILED) {
            EventBusProvider.post(new SuggestDisableBluetooth());
        } else if (errorCode != ScanCallback.SCAN_FAILED_ALREADY_STARTED) {
            EventBusProvider.post(new RequestStartScanningIfNotBusy());
        }
    }

    /**
     * Only for logging; a code not listed, say 42, becomes "SCAN_FAILED (42)".
     */
    private static String getReadableErrorCode(final int error) {
        String errorText;

        switch (error) {
            case SCAN_FAILED_ALREADY_STARTED:
                errorText = "SCAN_FAILED_ALREADY_STARTED";
                break;
            case SCAN_FAILED_APPLICATION_REGISTRATION_FAILED:
                errorText = "SCAN_FAILED_APPLICATION_REGISTRATION_FAILED";
                break;
            case SCAN_FAILED_FEATURE_UNSUPPORTED:
                errorText = "SCAN_FAILED_FEATURE_UNSUPPORTED";
                break;
            case SCAN_FAILED_INTERNAL_ERROR:
                errorText = "SCAN_FAILED_INTERNAL_ERROR";
                break;
            default:
                errorText = String.format(Locale.ROOT, "SCAN_FAILED (%d)", error);
                break;
        }

        return errorText;
    }

    /**
     * A non-private instance method rather than a direct static call, so a subclass can replace
     * the parsing.
     */
    ScanRecord parseScanRecord(final byte[] scanRecordBytes) {
        return ScanRecordParser.parseScanRecord(scanRecordBytes);
    }

    boolean isBlePd(final @NonNull ScanRecord scanRecord) {
        // Enum identity check; any other type, including a null type, gives false.
        return AssaAbloyDeviceType.MOBILE_PD == scanRecord.getDeviceType();
    }

    private boolean isNewBlePd(final @NonNull BluetoothDevice device) {
        return !blePdRepository.contains(new MacAddress(device.getAddress()));
    }

    private static BlePdScanFound newScanBlePdFound(final @NonNull BluetoothDevice device, final int rssi) {
        return new BlePdScanFound(new MacAddress(device.getAddress()), device.getName(), rssi);
    }

    private static BlePdStatusUpdated newBlePdStatusUpdated(final @NonNull BluetoothDevice device, final int rssi) {
        return new BlePdStatusUpdated(new MacAddress(device.getAddress()), rssi);
    }
}
