/*
 * Adapts Android's BluetoothGattCallback to the GattListener interface. Each platform callback
 * wraps its characteristic, descriptor or services in handle objects, maps the integer status to
 * GattResult or GattStatus, logs the call and forwards only the outcomes the listener should act
 * on. Successful reads, writes, MTU changes, RSSI reads and service discoveries reach their
 * matching listener method. Failures are either logged and dropped, or collapsed into onGattError,
 * onInvalidHandle or onEncryptionRequired. The class keeps no state besides the listener and the
 * logger, so each callback is handled independently of the ones before it.
 */
package ble.cliq.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import app.ble.GattResult;
import app.ble.scan.GattStatus;
import app.cache.notify.ByteString;
import app.platform.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class GattCallback extends BluetoothGattCallback {
    private final GattListener listener;
    private final Logger log = new Logger(this, "BleCliqBluetoothGattCal");

    public GattCallback(GattListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        CharacteristicHandle characteristicHandle = new CharacteristicHandle(characteristic);
        ByteString value = new ByteString(characteristic.getValue());
        log.debug(String.format("onCharacteristicChanged(gatt=%s, characteristic=%s) %s", gatt, GattHandles.characteristicToString(characteristicHandle), value));
        listener.onCharacteristicNotified(characteristicHandle, value);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        CharacteristicHandle characteristicHandle = new CharacteristicHandle(characteristic);
        ByteString value = new ByteString(characteristic.getValue());
        GattResult result = GattResult.fromCode(status);
        log.debug(String.format("onCharacteristicRead(gatt=%s, characteristic=%s, status=%s) %s", gatt, GattHandles.characteristicToString(characteristicHandle), result, value));
        // A failed read only logs a warning, and the listener receives no call for it.
        if (result == GattResult.GATT_SUCCESS) {
            listener.onCharacteristicRead(characteristicHandle, value);
        } else {
            log.warn(String.format("Unexpected status %s. Ignoring...", result));
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        CharacteristicHandle characteristicHandle = new CharacteristicHandle(characteristic);
        GattResult result = GattResult.fromCode(status);
        log.debug(String.format("onCharacteristicWrite(gatt=%s, characteristic=%s, status=%s)", gatt, GattHandles.characteristicToString(characteristicHandle), result));
        // As with reads, a failed write reaches the listener as nothing but a warning.
        if (result == GattResult.GATT_SUCCESS) {
            listener.onCharacteristicWritten(characteristicHandle);
        } else {
            log.warn(String.format("Unexpected status %s. Ignoring...", result));
        }
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        GattStatus statusResult = GattStatus.fromCode(status);
        log.debug(String.format("onConnectionStateChange(gatt=%s, status=%s, newState=%s)", gatt, statusResult, newState));
        // Only GATT_ERROR counts as failure here; any other status, including other non-success
        // codes, forwards newState as the platform's raw int.
        if (statusResult == GattStatus.GATT_ERROR) {
            listener.onGattError();
        } else {
            listener.onConnectionStateChanged(newState);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        DescriptorHandle descriptorHandle = new DescriptorHandle(descriptor);
        GattResult result = GattResult.fromCode(status);
        log.debug(String.format("onDescriptorWrite(gatt=%s, descriptor=%s, status=%s)", gatt, GattHandles.descriptorToString(descriptorHandle), result));
        // Descriptor writes have the most detailed status mapping. Success is forwarded, an
        // invalid handle becomes onInvalidHandle so the listener can treat its service cache as
        // stale, and missing encryption becomes onEncryptionRequired. Missing authentication, or
        // any other status, becomes onGattError.
        if (result == GattResult.GATT_SUCCESS) {
            listener.onDescriptorWritten(descriptorHandle);
        } else if (result == GattResult.GATT_INVALID_HANDLE) {
            log.warn("Invalid GATT handle. Assuming that the service cache is stale");
            listener.onInvalidHandle();
        } else if (result == GattResult.GATT_INSUF_AUTHENTICATION) {
            log.error("Insufficient authentication! Not paired yet?");
            listener.onGattError();
        } else if (result == GattResult.GATT_INSUF_ENCRYPTION) {
            listener.onEncryptionRequired();
        } else {
            log.error(String.format("Unexpected status %s.", result));
            listener.onGattError();
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        final GattResult statusResult = GattResult.fromCode(status);
        log.debug(String.format(Locale.ROOT, "onMtuChanged(gatt=%s, mtu=%d, status=%s)", gatt, mtu, statusResult));
        // A failed MTU negotiation is not retried here; it is reported as a general GATT error.
        if (statusResult == GattResult.GATT_SUCCESS) {
            listener.onMtuChanged(mtu);
        } else {
            log.warn("Invalid gatt status.");
            listener.onGattError();
        }
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
        final GattResult statusResult = GattResult.fromCode(status);
        log.debug(String.format(Locale.ROOT, "onReadRemoteRssi(gatt=%s, rssi=%d, status=%s)", gatt, rssi, statusResult));
        // A failed RSSI read gets no listener call and no log entry beyond the debug line above.
        if (statusResult == GattResult.GATT_SUCCESS) {
            listener.onRssiRead(rssi);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        GattResult result = GattResult.fromCode(status);
        log.debug(String.format("onServicesDiscovered(gatt=%s, status=%s)", gatt, result));
        // Failure and an empty service list both end in onGattError, so onServicesFound is only
        // ever called with at least one service.
        if (result != GattResult.GATT_SUCCESS) {
            log.warn("Invalid gatt status.");
            listener.onGattError();
            return;
        }

        List<BluetoothGattService> discoveredServices = gatt.getServices();
        if (discoveredServices.isEmpty()) {
            log.info("Device had no services!");
            listener.onGattError();
            return;
        }

        // Handles are built in the order getServices returns them, one per discovered service, and
        // the same loop builds the verbose log text.
        List<ServiceHandle> discoveredHandles = new ArrayList<>(discoveredServices.size());

        StringBuilder description = new StringBuilder(String.format(Locale.ROOT, "Discovered %d services:", discoveredServices.size()));
        for (BluetoothGattService service : discoveredServices) {
            ServiceHandle serviceHandle = new ServiceHandle(service);
            discoveredHandles.add(serviceHandle);
            description.append('\n').append(GattHandles.serviceToString(serviceHandle));
        }
        log.verbose(description.toString());

        listener.onServicesFound(discoveredHandles);
    }

    /**
     * Listener for
     *   <ul>
     *     <li>gatt connection state changes, e.g. connected or disconnected,</li>
     *     <li>gatt errors,</li>
     *     <li>characteristic read or write events,</li>
     *     <li>new notifications for remote characteristics,</li>
     *     <li>rssi measurements and</li>
     *     <li>discovered services.</li>
     *   </ul>
     */
    public interface GattListener {
        void onCharacteristicWritten(CharacteristicHandle characteristicHandle);

        void onCharacteristicNotified(CharacteristicHandle characteristicHandle, ByteString value);

        void onRssiRead(int rssi);

        void onDescriptorWritten(DescriptorHandle descriptorHandle);

        /**
         * Reached from a connection-state GATT_ERROR, a descriptor write failing on authentication
         * or an unexpected status, a failed MTU change, and a failed or empty service discovery.
         */
        void onGattError();

        /**
         * Called only when a descriptor write fails with GATT_INSUF_ENCRYPTION.
         */
        void onEncryptionRequired();

        /**
         * Called only from onDescriptorWrite, when the status is GATT_INVALID_HANDLE.
         */
        void onInvalidHandle();

        void onConnectionStateChanged(int newState);

        void onServicesFound(List<ServiceHandle> discoveredHandles);

        void onCharacteristicRead(CharacteristicHandle characteristicHandle, ByteString value);

        void onMtuChanged(int mtuSize);
    }
}
