/*
 * Holds a device's Bluetooth LE identity: a fixed MAC address, a trimmed name, a signal reading
 * and three optional version strings. The reading is mapped onto a 0 to 1 strength and a 0 to 5
 * level over the -100 to -60 range, with the value 128 marking the device out of range. getMarking
 * picks the label to show from the name. Equality and hash code rest on the MAC address alone, so
 * the mutable name and reading can change without affecting lookups.
 */
package com.assaabloy.stg.cliq.go.android.domain;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class BleIdentity {

    /**
     * Sentinel outside the scale, set by setOutOfRange; a real reading of 128 would be treated the
     * same way.
     */
    public static final int RSSI_OUT_OF_RANGE = 128;

    /**
     * Readings at or above the maximum count as full signal, and readings at or below the minimum
     * count as none.
     */
    public static final int RSSI_MAX_VALUE = -60;
    public static final int RSSI_MIN_VALUE = -100;

    public static final int SIGNAL_LEVEL_MAX = 5;
    public static final int SIGNAL_LEVEL_HIGH = 4;
    public static final int SIGNAL_LEVEL_MEDIUM = 3;
    public static final int SIGNAL_LEVEL_LOW = 2;
    public static final int SIGNAL_LEVEL_MIN = 1; // signal level is 0 only if rssi <= RSSI_MIN_VALUE or key is out of range

    /** Marked on old devices. */
    static final String LEGACY_PRE_MARKING_BLE_NAME = "CLIQ key";
    static final String OAD_BLE_NAME = "CLIQ KEY OAD";

    /** It is immutable always, nothing to change. */
    private final String macAddress;
    /** It is mutable. */
    private String bleName;

    /** Mutable. */
    private int rssi;

    /** *** May be NULL *** */
    private String bleFirmwareVersion;
    /** *** May be NULL *** */
    private String bleHardwareVersion;
    /** *** May be NULL *** */
    private String bleSoftwareVersion;

    /**
     * @param macAddress CAN NOT be NULL
     * @param bleName CAN NOT be NULL
     */
    public BleIdentity(String macAddress, String bleName, int rssi) {
        Validate.notNull(macAddress);
        Validate.notNull(bleName);

        this.macAddress = macAddress;
        // Trimming makes the case-insensitive name checks in getMarking ignore surrounding spaces.
        this.bleName = bleName.trim();
        this.rssi = rssi;
    }

    public String getMacAddress() {
        return macAddress;
    }

    public String getBleName() {
        return bleName;
    }

    public void setBleName(String aBleName) {
        Validate.notNull(aBleName);
        bleName = aBleName.trim();
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(Integer rssi) {
        // A null Integer fails validation with NullPointerException before it can be unboxed.
        Validate.notNull(rssi);
        this.rssi = rssi;
    }

    public final boolean isOutOfRange() {
        return isOutOfRange(rssi);
    }

    public static boolean isOutOfRange(int rssi) {
        return rssi == RSSI_OUT_OF_RANGE;
    }

    public void setOutOfRange() {
        rssi = RSSI_OUT_OF_RANGE;
    }

    /**
     * @return May be NULL.
     */
    public String getBleFirmwareVersion() {
        return bleFirmwareVersion;
    }

    /**
     * @param bleFirmwareVersion May be NULL.
     */
    public void setBleFirmwareVersion(String bleFirmwareVersion) {
        this.bleFirmwareVersion = bleFirmwareVersion;
    }

    /**
     * @return May be NULL.
     */
    public String getBleHardwareVersion() {
        return bleHardwareVersion;
    }

    /**
     * @param bleHardwareVersion May be NULL.
     */
    public void setBleHardwareVersion(String bleHardwareVersion) {
        this.bleHardwareVersion = bleHardwareVersion;
    }

    /**
     * @return May be NULL.
     */
    public String getBleSoftwareVersion() {
        return bleSoftwareVersion;
    }

    /**
     * @param bleSoftwareVersion May be NULL.
     */
    public void setBleSoftwareVersion(String bleSoftwareVersion) {
        this.bleSoftwareVersion = bleSoftwareVersion;
    }

    /**
     * @return empty string means key should not be labeled.
     */
    public String getMarking() {

        final String result;

        // Checks run in order: the legacy name yields the MAC address, the OAD name yields an
        // empty label, and any other name is used as is.
        if (LEGACY_PRE_MARKING_BLE_NAME.equalsIgnoreCase(getBleName())) {
            // marked on old device
            result = getMacAddress();
        } else if (OAD_BLE_NAME.equalsIgnoreCase(getBleName())) {
            result = ""; // Nothing to show.
        } else {
            result = getBleName();
        }

        return result;
    }

    public final double getSignalStrength() {

        final double result;

        // The out-of-range check must come before the maximum test, since 128 is above -60 and
        // would otherwise give full strength. Between the bounds the scale is linear, so -80 gives
        // 20 / 40 = 0.5.
        if ((rssi <= RSSI_MIN_VALUE) || isOutOfRange()) {
            result = 0.0;
        } else if (rssi >= RSSI_MAX_VALUE) {
            result = 1.0;
        } else {
            result = (rssi - RSSI_MIN_VALUE) / (double) (RSSI_MAX_VALUE - RSSI_MIN_VALUE);
        }

        return result;
    }

    public final int getSignalLevel() {

        final int result;

        if ((rssi <= RSSI_MIN_VALUE) || isOutOfRange()) {
            result = 0;
        } else if (rssi >= RSSI_MAX_VALUE) {
            result = SIGNAL_LEVEL_MAX;
        } else {
            // Integer division truncates: -80 gives 1 + 20 * 5 / 40 = 3, -99 gives 1 + 5 / 40 = 1
            // and -61 gives 1 + 195 / 40 = 5, so the middle range yields 1 to 5.
            result =
                SIGNAL_LEVEL_MIN +
                (rssi - RSSI_MIN_VALUE) * SIGNAL_LEVEL_MAX / (RSSI_MAX_VALUE - RSSI_MIN_VALUE);
        }

        return result;
    }

    @Override
    public boolean equals(Object obj) {

        final boolean result;

        if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            result = false;
        } else {
            BleIdentity otherBleIdentity = (BleIdentity)obj;
            // Only the MAC address is compared, so two readings of the same device with different
            // names or signal are equal.
            result =
                new EqualsBuilder()
                    .append(getMacAddress(), otherBleIdentity.getMacAddress())
                    .build();
        }

        return result;
    }

    @Override
    public int hashCode() {

        final String macAddress = getMacAddress();
        // Hashes the MAC address alone, matching equals.
        final int result =
                new HashCodeBuilder(31, 27)
                    .append(macAddress)
                    .toHashCode();

        return result;
    }

    @Override
    public String toString() {

        final String result =
            new ToStringBuilder(this)
                .append("bleName", getBleName())
                .append("macAddress", getMacAddress())
                .append("bleSoftwareVersion", getBleSoftwareVersion())
                .append("bleFirmwareVersion", getBleFirmwareVersion())
                .append("bleHardwareVersion", getBleHardwareVersion())
                .append("rssi", getRssi())
                .build();

        return result;
    }
}
