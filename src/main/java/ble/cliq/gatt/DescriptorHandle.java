/*
 * Identifies a GATT descriptor as a characteristic handle plus a descriptor UUID, resolved against
 * a live BluetoothGatt through the chain service, then characteristic, then descriptor. A null
 * gatt or any undiscovered link in that chain gives a null descriptor. exists reports that as
 * false, and writeValue turns it into a logged false return. GattHandler uses this class to find
 * and write the descriptor that enables notifications.
 */
package ble.cliq.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import app.cache.notify.ByteString;
import app.platform.log.Logger;

import java.util.Objects;
import java.util.UUID;

public class DescriptorHandle {
    private final Logger logger = new Logger(this, "DescriptorHandle");

    private final CharacteristicHandle characteristicHandle;
    private final UUID uuid;

    String describe() {
        // Extends the characteristic's service,characteristic chain with this descriptor's UUID.
        return characteristicHandle.describe() + "," + uuid;
    }


    public BluetoothGattCharacteristic getCharacteristic(BluetoothGatt gatt) {
        return characteristicHandle.getCharacteristic(gatt);
    }

    public CharacteristicHandle getCharacteristicHandle() {
        return characteristicHandle;
    }

    public BluetoothGattDescriptor getDescriptor(BluetoothGatt gatt) {
        final BluetoothGattCharacteristic characteristic = getCharacteristic(gatt);
        return (characteristic == null) ? null : characteristic.getDescriptor(uuid);
    }

    public UUID getUuid() {
        return uuid;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (DescriptorHandle.class != obj.getClass())) {
            return false;
        }
        final DescriptorHandle other = (DescriptorHandle) obj;
        // Equal only when the whole chain matches, meaning the service, characteristic and
        // descriptor UUIDs, with exact classes at each level.
        return (characteristicHandle.equals(other.characteristicHandle) && uuid.equals(other.uuid));
    }

    public boolean exists(final BluetoothGatt gatt) {
        // True only once the service, characteristic and descriptor are all present on this gatt;
        // GattHandler polls this method while waiting.
        return (getDescriptor(gatt) != null);
    }


    public boolean writeValue(final BluetoothGatt gatt, final ByteString value) {
        // Resolving before the null-gatt check is fine, because each lookup step yields null for a
        // null gatt.
        final BluetoothGattDescriptor descriptor = getDescriptor(gatt);
        if (gatt == null) {
            logger.warn("write() with null gatt instance.");
            return false;
        }

        if (descriptor == null) {
            logger.warn("write() with null descriptor instance.");
            return false;
        }
        // Same two-step order as CharacteristicHandle.writeValue: set the local value, then queue
        // the write, logging whichever step refused.
        if (descriptor.setValue(value.toByteArray())) {
            boolean result = gatt.writeDescriptor(descriptor);
            if (!result) {
                logger.warn("write() where gatt.writeDescriptor() failed.");
            }
            return result;
        }
        else {
            logger.warn("write() where descriptor.setValue() failed.");
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(characteristicHandle, uuid);
    }


    @Override
    public String toString() {
        return "DescriptorHandle{" + describe() + "}";
    }


    public DescriptorHandle(BluetoothGattDescriptor d) {
        // Builds the parent handle from the descriptor's characteristic, which in turn derives its
        // service handle from that characteristic's service.
        this(new CharacteristicHandle(d.getCharacteristic()), d.getUuid());
    }

    DescriptorHandle(CharacteristicHandle characteristicHandle, UUID uuid) {
        this.characteristicHandle = characteristicHandle;
        this.uuid = uuid;
    }

}
