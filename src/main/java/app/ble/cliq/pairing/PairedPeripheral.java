/*
 * Joins a Cliq key's data, held by the CliqPd superclass, with the BLE MAC address and firmware
 * version of the peripheral that carries it, and uses all three for equality, hashing and text
 * output.
 */
package app.ble.cliq.pairing;

import app.ble.cliq.peripheral.DeviceData;
import app.cache.notify.MacAddress;
import app.cache.notify.Version;
import app.key.CliqKey;
import app.key.CliqPd;

/** Device data of a Cliq key peripheral. */
public class PairedPeripheral extends CliqPd implements DeviceData {
    /** The BLE MAC Address for this key. */
    private final MacAddress macAddress;
    /** The firmware version for this key. */
    private final Version firmwareVersion;

    /** Init with everything needed. */
    public PairedPeripheral(MacAddress macAddress, Version firmwareVersion, CliqKey key) {
        super(key);
        this.macAddress = macAddress;
        this.firmwareVersion = firmwareVersion;
    }

    public Version getFirmwareVersion() {
        return firmwareVersion;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Exact class match, so an instance of a subclass never equals a PairedPeripheral.
        if (o == null || PairedPeripheral.class != o.getClass()) return false;
        if (!super.equals(o)) return false;
        PairedPeripheral that = (PairedPeripheral)o;
        // Both fields are dereferenced directly, so equality expects them to be non-null.
        return macAddress.equals(that.macAddress) && firmwareVersion.equals(that.firmwareVersion);
    }

    @Override
    public int hashCode() {
        // Weights the parts 31, 29 and 17, so a key, MAC address or firmware version that changes
        // on its own shifts the hash by different amounts.
        return super.hashCode() * 31 + macAddress.hashCode() * 29 + firmwareVersion.hashCode() * 17;
    }

    @Override
    public String toString() {
        return "BleCliqPd{" + "key=" + getKey() + ", bleMacAddress=" + macAddress + ", bleFirmwareVersion=" + firmwareVersion + '}';
    }
}
