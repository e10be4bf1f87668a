package com.assaabloy.stg.cliq.go.android.domain;

import com.assaabloy.stg.cliq.android.common.util.FixedLengthString15;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Immutable CLIQ key.
 *
 * Semi-copy of {@link CliqIdentity}.
 */

public class CliqKey {

    /**
     * Same dotted three-part form that ReqVerCliqMessage.getFirmwareVersion produces.
     */
    public static final String LAST_FIRMWARE_VERSION_WITHOUT_KEEPALIVE_SUPPORT = "2.0.4464";

    /** Can not be changed. */
    private final CliqIdentity cliqIdentity;
    /** Can not be changed. Never can be {@code NULL}. */
    private final String firmwareVersion;
    /** Never can be {@code NULL}. */
    private final String batteryLevel;

    /**
     * Primitive, so it needs no null check, unlike the other fields.
     */
    private final boolean batteryEol;

    /** Never can be {@code NULL}. */
    private final KeyStatus keyStatus;

    /**
     * Constructs immutable CLIQ key default.
     * @param aAaCode AA code
     * @param aMksName MKS name, can't be NULL.
     * @param aFunctionCode can't be NULL.
     * @param aGr GR value
     * @param aUid UID value
     * @param aFirmwareVersion can't be NULL.
     * @param aBatteryLevel can't be NULL.
     *
     * Guards at start: {@link Validate#notNull(Object)}.
     *
     * @deprecated Use the constructor with battery EOL and key status.
     */
    @Deprecated
    public CliqKey(
            int aAaCode, FixedLengthString15 aMksName, String aFunctionCode, int aGr, int aUid,
            String aFirmwareVersion, String aBatteryLevel) {

        // Battery EOL defaults to false and key status to KeyStatus.UNKNOWN. CliqIdentity
        // validates the MKS name and function code before the firmware and battery checks run.
        this(
            new CliqIdentity(aAaCode, aMksName, aFunctionCode, aGr, aUid),
            aFirmwareVersion,
            aBatteryLevel,
            false,
            KeyStatus.UNKNOWN
        );
    }

    /**
     * Constructs immutable CLIQ key default.
     * @param aAaCode AA code
     * @param aMksName MKS name, can't be NULL.
     * @param aFunctionCode can't be NULL.
     * @param aGr GR value
     * @param aUid UID value
     * @param aFirmwareVersion can't be NULL.
     * @param aBatteryLevel can't be NULL.
     *
     * Guards at start: {@link Validate#notNull(Object)}.
     */
    public CliqKey(
            int aAaCode, FixedLengthString15 aMksName, String aFunctionCode, int aGr, int aUid,
            String aFirmwareVersion, String aBatteryLevel,
            boolean aBatteryEol, KeyStatus aKeyStatus) {

        this(
            new CliqIdentity(aAaCode, aMksName, aFunctionCode, aGr, aUid),
            aFirmwareVersion,
            aBatteryLevel,
            aBatteryEol,
            aKeyStatus
        );
    }

    /**
     * Every public constructor ends here, so the null checks below cover all of them.
     * Validate.notNull throws NullPointerException on the first null it finds.
     */
    CliqKey(
            CliqIdentity aCliqIdentity,
            String aFirmwareVersion, String aBatteryLevel,
            boolean aBatteryEol, KeyStatus aKeyStatus) {

        Validate.notNull(aCliqIdentity);
        Validate.notNull(aFirmwareVersion);
        Validate.notNull(aBatteryLevel);
        Validate.notNull(aKeyStatus);

        cliqIdentity = aCliqIdentity;
        firmwareVersion = aFirmwareVersion;
        batteryLevel = aBatteryLevel;
        batteryEol = aBatteryEol;
        keyStatus = aKeyStatus;
    }

    public CliqIdentity getCliqIdentity() {
        return cliqIdentity;
    }

    public int getAaCode() {
        return cliqIdentity.getAaCode();
    }

    /**
     * @return MKS name, can't be NULL.
     */
    public FixedLengthString15 getMksName() {
        return cliqIdentity.getMksName();
    }

    /**
     * @return can't be NULL.
     */
    public String getFunctionCode() {
        return cliqIdentity.getFunctionCode();
    }

    /**
     * Internal use only at the moment. See comments for {@link #getFunctionCode()}.
     * @return function code as byte value
     */
    byte getFunctionCodeAsByte() {
        return cliqIdentity.getFunctionCodeAsByte();
    }

    public int getGr() {
        return cliqIdentity.getGr();
    }

    public int getUid() {
        return cliqIdentity.getUid();
    }

    /**
     * @return firmware version, can't be NULL.
     */
    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    /**
     * @return can't be NULL.
     */
    public String getBatteryLevel() {
        return batteryLevel;
    }

    public boolean isBatteryEol() {
        return batteryEol;
    }

    public KeyStatus getKeyStatus() {
        return keyStatus;
    }

    public boolean isBroken() {
        // Checks the text form of the MKS name. The key counts as broken whenever MksNameValidator
        // rejects that text.
        return !MksNameValidator.isValid(cliqIdentity.getMksName().toString());
    }

    @Override
    public boolean equals(Object o) {
        boolean result;

        if (this == o) {
            result = true;
        } else if ((o == null) || (getClass() != o.getClass())) {
            result = false;
        } else {
            CliqKey otherCliqKey = (CliqKey)o;

            // Battery level, EOL flag and key status take part, so the same key read with a
            // different battery level is unequal. To compare identity alone, use
            // getCliqIdentity().equals.
            result =
                new EqualsBuilder()
                    .append(cliqIdentity, otherCliqKey.cliqIdentity)
                    .append(firmwareVersion, otherCliqKey.firmwareVersion)
                    .append(batteryLevel, otherCliqKey.batteryLevel)
                    .append(batteryEol, otherCliqKey.batteryEol)
                    .append(keyStatus, otherCliqKey.keyStatus)
                    .isEquals();
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Must append the same fields as equals. Both numbers have to be odd for HashCodeBuilder.
        return
            new HashCodeBuilder(17, 37)
                .append(cliqIdentity)
                .append(firmwareVersion)
                .append(batteryLevel)
                .append(batteryEol)
                .append(keyStatus)
                .toHashCode();
    }

    @Override
    public String toString() {
        return
            new ToStringBuilder(this)
                .append("cliqIdentity", cliqIdentity)
                .append("firmwareVersion", firmwareVersion)
                .append("batteryLevel", batteryLevel)
                .append("batteryEol", batteryEol)
                .append("keyStatus", keyStatus)
                .toString();
    }
}
