/*
 * Collects a Cliq key's identity, name, security percentage and hardware version along with the
 * peripheral's MAC address and firmware version through chained setters, then build turns them
 * into a PairedPeripheral.
 */
package app.ble.cliq.pairing;

import app.cache.notify.MacAddress;
import app.cache.notify.Percentage;
import app.cache.notify.Version;
import app.key.CliqIdentity;
import app.key.CliqKey;
import app.key.KeyStatus;

class PairedPeripheralBuilder {
    private MacAddress macAddress;
    private Version firmwareVersion;
    private String deviceName = "";
    private CliqIdentity identity;
    private Percentage securityInfo;
    private Version hardwareVersion;
    private KeyStatus pairingType;

    /**
     * MAC address, firmware version, identity, security info and hardware version must all be
     * non-null; deviceName defaults to empty and pairingType may stay null.
     */
    PairedPeripheral build() {
        if ((macAddress != null) &&
            (firmwareVersion != null) &&
            (identity != null) &&
            (securityInfo != null) &&
            (hardwareVersion != null)) {
            // A null pairingType picks the four-argument CliqKey constructor; otherwise the
            // pairing type is passed as a fifth argument.
            return new PairedPeripheral(macAddress,
                                        firmwareVersion,
                                        pairingType == null ?
                                        new CliqKey(identity, deviceName, securityInfo, hardwareVersion) :
                                        new CliqKey(identity,
                                                    deviceName,
                                                    securityInfo,
                                                    hardwareVersion,
                                                    pairingType)

            );
        }
        // Reached when any required field is still null; the builder keeps its values, so setting
        // the missing one and calling build again can succeed.
        throw new IllegalStateException("Builder is missing some data.");
    }

    PairedPeripheralBuilder setIdentity(CliqIdentity identity) {
        this.identity = identity;
        return this;
    }

    PairedPeripheralBuilder setMacAddress(MacAddress macAddress) {
        this.macAddress = macAddress;
        return this;
    }

    PairedPeripheralBuilder setSecurityInfo(Percentage securityPercent) {
        this.securityInfo = securityPercent;
        return this;
    }

    PairedPeripheralBuilder setFirmwareVersion(Version firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
        return this;
    }

    /** Sets the associated name. */
    PairedPeripheralBuilder setDeviceName(String deviceName) {
        this.deviceName = deviceName;
        return this;
    }

    /** Resets the associated name. */
    PairedPeripheralBuilder resetName() {
        // Restores the empty default that a new builder starts with.
        setDeviceName("");
        return this;
    }

    PairedPeripheralBuilder setHardwareVersion(Version version) {
        this.hardwareVersion = version;
        return this;
    }
}
