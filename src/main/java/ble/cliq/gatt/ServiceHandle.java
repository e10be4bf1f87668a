/*
 * Wraps a service UUID as a value object at the root of the handle chain, resolving the live
 * BluetoothGattService on demand. It yields null for a null gatt or an undiscovered service, and
 * the characteristic and descriptor handles rely on that null instead of checking gatt themselves.
 */
package ble.cliq.gatt;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattService;

import java.util.Objects;
import java.util.UUID;

public class ServiceHandle {
    private final UUID uuid;

    String describe() {
        return uuid.toString();
    }


    public CharacteristicHandle createCharacteristicHandle(UUID uuid) {
        return new CharacteristicHandle(this, uuid);
    }

    public BluetoothGattService getService(BluetoothGatt gatt) {
        return (gatt == null) ? null : gatt.getService(uuid);
    }

    public UUID getUuid() {
        return uuid;
    }


    public boolean exists(BluetoothGatt gatt) {
        return (getService(gatt) != null);
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if ((obj == null) || (ServiceHandle.class != obj.getClass())) {
            return false;
        }
        ServiceHandle other = (ServiceHandle) obj;
        // Identity rests on the UUID alone, so a handle built from a discovered service equals one
        // built from the bare UUID.
        return uuid.equals(other.uuid);
    }


    @Override
    public int hashCode() {
        return Objects.hash(uuid);
    }


    @Override
    public String toString() {
        return "ServiceHandle{" + describe() + "}";
    }


    public ServiceHandle(BluetoothGattService s) {
        this(s.getUuid());
    }

    public ServiceHandle(UUID uuid) {
        this.uuid = uuid;
    }
}
