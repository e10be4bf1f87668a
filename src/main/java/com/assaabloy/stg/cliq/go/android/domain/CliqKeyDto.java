/*
 * Holds an unchanging snapshot of a CLIQ key: its CliqIdentity plus firmware version and battery
 * level. It can be made from loose identity values, from an existing CliqIdentity, or from a
 * CliqKey. Its identity getters read through to the wrapped identity, and equality, hashing and
 * text form cover all three fields.
 */
package com.assaabloy.stg.cliq.go.android.domain;

import app.key.CliqIdentity;
import app.key.CliqKey;
import app.key.FunctionCode;
import app.key.PaddedMksName;
import app.cache.notify.Percentage;
import app.cache.notify.Version;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class CliqKeyDto {

    private final CliqIdentity cliqIdentity;
    private final Version firmwareVersion;
    private final Percentage batteryLevel;

    /**
     * Packs the five identity values into a new CliqIdentity and delegates to the package-private
     * constructor.
     */
    public CliqKeyDto(int aaCode, PaddedMksName mksName, FunctionCode functionCode, int gr, int uid,
                      Version firmwareVersion, Percentage batteryLevel) {
        this(
                new CliqIdentity(aaCode, mksName, functionCode, gr, uid),
                firmwareVersion,
                batteryLevel);
    }

    CliqKeyDto(CliqIdentity cliqIdentity, Version firmwareVersion, Percentage batteryLevel) {

        this.cliqIdentity = cliqIdentity;
        this.firmwareVersion = firmwareVersion;
        this.batteryLevel = batteryLevel;
    }

    /**
     * The key's ASIC firmware version becomes this dto's firmware version.
     */
    public CliqKeyDto(CliqKey cliqKey) {
        this(cliqKey.getCliqIdentity(), cliqKey.getAsicFirmwareVersion(), cliqKey.getBatteryLevel());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        CliqKeyDto other = (CliqKeyDto) obj;
        EqualsBuilder equalsBuilder = new EqualsBuilder();
        equalsBuilder.append(cliqIdentity, other.cliqIdentity);
        equalsBuilder.append(firmwareVersion, other.firmwareVersion);
        equalsBuilder.append(batteryLevel, other.batteryLevel);
        return equalsBuilder.isEquals();
    }

    /**
     * This getter and the other identity getters dereference cliqIdentity, so they throw
     * NullPointerException if the dto was built with a null identity.
     */
    public int getAaCode() {
        return cliqIdentity.getAaCode();
    }

    public Percentage getBatteryLevel() {
        return batteryLevel;
    }

    public CliqIdentity getCliqIdentity() {
        return cliqIdentity;
    }

    public Version getFirmwareVersion() {
        return firmwareVersion;
    }

    public FunctionCode getFunctionCode() {
        return cliqIdentity.getFunctionCode();
    }

    /**
     * Package-private shortcut that returns the raw byte code of the identity's function code.
     */
    byte getFunctionCodeAsByte() {
        return cliqIdentity.getFunctionCode().getCode();
    }

    public int getGr() {
        return cliqIdentity.getGr();
    }

    public PaddedMksName getMksName() {
        return cliqIdentity.getMksName();
    }

    public int getUid() {
        return cliqIdentity.getUid();
    }

    @Override
    public int hashCode() {
        HashCodeBuilder hashCodeBuilder = new HashCodeBuilder(17, 37);
        hashCodeBuilder.append(cliqIdentity);
        hashCodeBuilder.append(firmwareVersion);
        hashCodeBuilder.append(batteryLevel);
        return hashCodeBuilder.toHashCode();
    }

    /**
     * Reports the key as broken when MksNameValidator rejects the text form of the identity's mks
     * name. A null mks name throws NullPointerException here.
     */
    public boolean isBroken() {
        return !MksNameValidator.isValid(cliqIdentity.getMksName().toString());
    }

    @Override
    public String toString() {
        ToStringBuilder toStringBuilder = new ToStringBuilder(this);
        toStringBuilder.append("cliqIdentity", cliqIdentity);
        toStringBuilder.append("firmwareVersion", firmwareVersion);
        toStringBuilder.append("batteryLevel", batteryLevel);
        return toStringBuilder.toString();
    }
}
