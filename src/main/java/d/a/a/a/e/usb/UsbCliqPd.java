/*
 * A USB-attached PD as a value: the CliqKey kept by CliqPd plus the device's serial number and
 * firmware version, exposed as ConnectionData. UsbPdCoordinator builds one each time
 * identification finishes and compares it with the previous one to decide whether listeners must
 * hear of a change.
 */
package d.a.a.a.e.usb;

import app.cache.notify.Version;
import usb.state.ConnectionData;
import app.key.CliqKey;
import app.key.CliqPd;

public class UsbCliqPd extends CliqPd implements ConnectionData {

    private final String serialNumber;
    private final Version firmwareVersion;

    public UsbCliqPd(String serialNumber, Version firmwareVersion, CliqKey key) {
        super(key);
        this.serialNumber = serialNumber;
        this.firmwareVersion = firmwareVersion;
    }

    /**
     * Compares key identities only and ignores serial and firmware. Two PDs without a key match,
     * and a PD with a key never matches one without. onIdentified uses this during a re-identify
     * round.
     */
    boolean isSameDevice(UsbCliqPd other) {
        CliqKey thisKey = getKey();
        CliqKey otherKey = other.getKey();

        if (thisKey == null) {
            return otherKey == null;
        } else {
            return otherKey != null && thisKey.getCliqIdentity().equals(otherKey.getCliqIdentity());
        }
    }

    public Version getFirmwareVersion() {
        return firmwareVersion;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    /**
     * Needs the same concrete class and superclass equality, then equal serial and firmware. Both
     * fields are dereferenced unchecked, so a null in either throws here and in hashCode.
     */
    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;
        UsbCliqPd that = (UsbCliqPd) o;
        return serialNumber.equals(that.serialNumber) && firmwareVersion.equals(that.firmwareVersion);
    }

    @Override public int hashCode() {
        return 31 * super.hashCode() + 29 * serialNumber.hashCode() + 17 * firmwareVersion.hashCode();
    }

    @Override public String toString() {
        return "UsbCliqPd{" +
            "key=" + getKey() +
            ", serialNumber=" + serialNumber +
            ", firmwareVersion=" + firmwareVersion +
            '}';
    }
}
