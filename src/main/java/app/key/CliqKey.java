/*
 * Immutable, serializable description of a key: its CliqIdentity, marking text, battery level,
 * ASIC firmware version and an optional KeyStatus. The two constructors differ only in whether
 * keyStatus is given. toMksId derives an MksId from the identity's AA code and padded name.
 * Equality and hashing cover all five fields.
 */
package app.key;

import app.cache.notify.Percentage;
import app.cache.notify.Version;

import java.io.Serializable;
import java.util.Objects;

public class CliqKey implements Serializable {
    private final CliqIdentity identity;
    private final String marking;
    private final Percentage batteryLevel;
    private final Version asicFirmwareVersion;
    private final KeyStatus keyStatus;

    @SuppressWarnings("WeakerAccess")
    public CliqKey(final CliqIdentity identity, final String marking, final Percentage
            batteryLevel, final Version asicFirmwareVersion) {
        this.identity = identity;
        this.marking = marking;
        this.batteryLevel = batteryLevel;
        this.asicFirmwareVersion = asicFirmwareVersion;
        // Without status information the field stays null, and getKeyStatus returns it as is.
        this.keyStatus = null;
    }

    @SuppressWarnings("WeakerAccess")
    public CliqKey(final CliqIdentity identity, final String marking, final Percentage
            batteryLevel, final Version asicFirmwareVersion, final KeyStatus keyStatus) {
        this.identity = identity;
        this.marking = marking;
        this.batteryLevel = batteryLevel;
        this.asicFirmwareVersion = asicFirmwareVersion;
        this.keyStatus = keyStatus;
    }

    public Version getAsicFirmwareVersion() {
        return asicFirmwareVersion;
    }

    public Percentage getBatteryLevel() {
        return batteryLevel;
    }

    public CliqIdentity getCliqIdentity() {
        return identity;
    }

    public KeyStatus getKeyStatus() {
        return keyStatus;
    }

    public String getMarking() {
        return marking;
    }

    public MksId toMksId() {
        // The padded name is passed as an MksName. MksId compares trimmed names, so keys whose
        // names differ only in padding map to equal MksIds.
        return new MksId(identity.getAaCode(), identity.getMksName());
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || CliqKey.class != other.getClass()) {
            return false;
        }
        final CliqKey cliqKey = (CliqKey) other;
        // identity, marking, batteryLevel and asicFirmwareVersion must be non-null for this
        // comparison; only keyStatus may be null on either side.
        return identity.equals(cliqKey.identity) &&
                marking.equals(cliqKey.marking) &&
                batteryLevel.equals(cliqKey.batteryLevel) &&
                asicFirmwareVersion.equals(cliqKey.asicFirmwareVersion) &&
                Objects.equals(keyStatus, cliqKey.keyStatus);
    }

    @Override
    public int hashCode() {
        return Objects.hash(identity, marking, batteryLevel, asicFirmwareVersion, keyStatus);
    }

    @Override
    public String toString() {
        return "CliqKey{" +
                "cliqIdentity=" + identity +
                ", marking=" + marking +
                ", batteryLevel=" + batteryLevel +
                ", asicFirmwareVersion=" + asicFirmwareVersion +
                ", keyStatus=" + keyStatus +
                '}';
    }
}
