/*
 * Identifies a GATT characteristic by its parent service handle plus its own UUID, so it can be
 * stored and compared across connections and resolved against a live BluetoothGatt only when
 * needed. Each operation first resolves the characteristic through ServiceHandle.getService and
 * then getCharacteristic(uuid). If the gatt is null or the service or characteristic has not been
 * discovered, that lookup yields null, and the operation returns false or null instead of
 * throwing. Reads, writes and notification toggles return whether the Android stack accepted the
 * request, not whether the remote side completed it.
 */
package ble.cliq.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import app.cache.notify.ByteString;
import app.platform.log.Logger;

import java.util.Objects;
import java.util.UUID;

public class CharacteristicHandle {
    private final Logger logger = new Logger(this, "CharacteristicHandle");
    private final UUID uuid;
    private final ServiceHandle service;

    /**
     * Builds a comma-joined chain of UUIDs, service first; toString uses it, and
     * DescriptorHandle.describe extends the same chain.
     */
    String describe() {
        return service.describe() + "," + uuid;
    }

    public BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt) {
        BluetoothGattService service = getGattService(gatt);
        // Null when gatt is null or the service was not discovered on this gatt.
        return (service == null) ? null : service.getCharacteristic(uuid);
    }

    public DescriptorHandle createDescriptorHandle(UUID uuid) {
        return new DescriptorHandle(this, uuid);
    }

    public BluetoothGattService getGattService(BluetoothGatt gatt) {
        return service.getService(gatt);
    }

    public ServiceHandle getServiceHandle() {
        return service;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Requires an exact class match, so a subclass instance never equals a
        // CharacteristicHandle; otherwise equality needs both the service UUID and the
        // characteristic UUID to match.
        if ((obj == null) || (CharacteristicHandle.class != obj.getClass())) {
            return false;
        }
        final CharacteristicHandle other = (CharacteristicHandle) obj;
        return (service.equals(other.service) && uuid.equals(other.uuid));
    }

    public UUID getUuid() {
        return uuid;
    }


    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal handles hash alike.
        return Objects.hash(service, uuid);
    }

    public boolean readValue(BluetoothGatt gatt) {
        // Resolving before the gatt check does no harm: with a null gatt, ServiceHandle.getService
        // returns null, so c is null too.
        final BluetoothGattCharacteristic c = getCharacteristic(gatt);
        if (gatt == null) {
            logger.warn("read() with null gatt instance.");
            return false;
        }
        if (c == null) {
            logger.warn("read() with null characteristic instance.");
            return false;
        }
        return gatt.readCharacteristic(c);
    }


    public boolean setNotification(BluetoothGatt gatt, boolean enable) {
    	final BluetoothGattCharacteristic c = getCharacteristic(gatt);
    	// When gatt is null, c is null, and the short-circuit keeps setCharacteristicNotification
    	// from being called on null. This only toggles local delivery; GattHandler writes the
    	// descriptor separately.
    	return ((c != null) && gatt.setCharacteristicNotification(c, enable));
    }


    @Override
    public String toString() {
        return "CharacteristicHandle{" + describe() + "}";
    }


    public boolean writeValue(BluetoothGatt gatt, ByteString value) {
        final BluetoothGattCharacteristic characteristic = getCharacteristic(gatt);
        if (gatt == null) {
            logger.warn("write() with null gatt instance.");
            return false;
        }
        if (characteristic == null) {
            logger.warn("write() with null characteristic instance.");
            return false;
        }
        // The value is copied into the characteristic first, and the write is queued only if
        // setValue accepts it; the distinct log messages show which of the two steps refused.
        if (characteristic.setValue(value.toByteArray())) {
            boolean result = gatt.writeCharacteristic(characteristic);
            if (!result) {
                logger.warn("write() where gatt.writeCharacteristic() failed.");
            }
            return result;
        }
        else {
            logger.warn("write() where characteristic.setValue() failed.");
            return false;
        }
    }


    public CharacteristicHandle(BluetoothGattCharacteristic c) {
        // Rebuilds the service handle from the characteristic's own service, so this equals a
        // handle made through ServiceHandle.createCharacteristicHandle with the same two UUIDs.
        this(new ServiceHandle(c.getService()), c.getUuid());
    }

    CharacteristicHandle(ServiceHandle service, UUID uuid) {
        this.service = service;
        this.uuid = uuid;
    }
}
