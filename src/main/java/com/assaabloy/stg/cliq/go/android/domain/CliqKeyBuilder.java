/*
 * Collects the parts of a CLIQ key step by step and turns them into a CliqKey. Identity values (aa
 * code, function code, gr, mks name, uid) go to an owned CliqIdentityBuilder, while firmware
 * version and battery level are held here. Every with-method changes this same instance and
 * returns it, so calls chain. Start empty or from a CliqKeyDto, then call build once the battery
 * level and firmware version are set.
 */
package com.assaabloy.stg.cliq.go.android.domain;

import app.key.CliqKey;
import app.key.FunctionCode;
import app.key.PaddedMksName;
import app.cache.notify.Percentage;
import app.cache.notify.Version;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class CliqKeyBuilder {
    /**
     * Created by the constructor and never replaced, so each builder has its own identity builder,
     * and every identity setter writes into it.
     */
    private final CliqIdentityBuilder cliqIdentityBuilder;
    private Version firmwareVersion;
    private Percentage batteryLevel;

    public CliqKeyBuilder() {
        cliqIdentityBuilder = new CliqIdentityBuilder();
    }

    /**
     * Seeds the identity builder with the dto's identity and takes its firmware version and
     * battery level, so a key read earlier can be rebuilt with a few fields changed.
     */
    public CliqKeyBuilder(CliqKeyDto original) {
        cliqIdentityBuilder = new CliqIdentityBuilder(original.getCliqIdentity());
        this.firmwareVersion = original.getFirmwareVersion();
        this.batteryLevel = original.getBatteryLevel();
    }

    /**
     * Throws IllegalStateException naming the missing part when the field is null, e.g. "Trying to
     * build a CLIQ key without firmware version.".
     */
    private static void validateForBuild(String fieldDescription, Object field) {
        if (field == null) {
            throw new IllegalStateException(String.format("Trying to build a CLIQ key without %s.", fieldDescription));
        }
    }

    public CliqKey build() {
        // Battery level is checked before firmware version, so when both are missing the exception
        // names the battery level. Identity fields are built afterwards by the identity builder.
        validateForBuild("battery level", batteryLevel);
        validateForBuild("firmware version", firmwareVersion);

        return new CliqKey(
                cliqIdentityBuilder.build(),
                "",
                batteryLevel,
                firmwareVersion);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        // Builders are equal when their identity builders, firmware versions and battery levels
        // are equal, the same three fields that hashCode uses.
        CliqKeyBuilder other = (CliqKeyBuilder) obj;
        EqualsBuilder equalsBuilder = new EqualsBuilder();
        equalsBuilder.append(cliqIdentityBuilder, other.cliqIdentityBuilder);
        equalsBuilder.append(firmwareVersion, other.firmwareVersion);
        equalsBuilder.append(batteryLevel, other.batteryLevel);
        return equalsBuilder.isEquals();
    }

    @Override
    public int hashCode() {
        HashCodeBuilder hashCodeBuilder = new HashCodeBuilder(17, 37);
        hashCodeBuilder.append(cliqIdentityBuilder);
        hashCodeBuilder.append(firmwareVersion);
        hashCodeBuilder.append(batteryLevel);
        return hashCodeBuilder.toHashCode();
    }

    @Override
    public String toString() {
        ToStringBuilder toStringBuilder = new ToStringBuilder(this);
        toStringBuilder.append("cliqIdentityBuilder", cliqIdentityBuilder);
        toStringBuilder.append("firmwareVersion", firmwareVersion);
        toStringBuilder.append("batteryLevel", batteryLevel);
        return toStringBuilder.toString();
    }

    public CliqKeyBuilder withAaCode(int aaCode) {
        cliqIdentityBuilder.withAaCode(aaCode);
        return this;
    }

    public CliqKeyBuilder withBatteryLevel(Percentage batteryLevel) {
        this.batteryLevel = batteryLevel;
        return this;
    }

    public CliqKeyBuilder withFirmwareVersion(Version firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
        return this;
    }

    public CliqKeyBuilder withFunctionCode(byte functionCode) {
        cliqIdentityBuilder.withFunctionCode(functionCode);
        return this;
    }

    public CliqKeyBuilder withFunctionCode(FunctionCode functionCode) {
        cliqIdentityBuilder.withFunctionCode(functionCode);
        return this;
    }

    public CliqKeyBuilder withFunctionCode(String functionCode) {
        cliqIdentityBuilder.withFunctionCode(functionCode);
        return this;
    }

    public CliqKeyBuilder withGr(int gr) {
        cliqIdentityBuilder.withGr(gr);
        return this;
    }

    public CliqKeyBuilder withMksName(PaddedMksName mksName) {
        cliqIdentityBuilder.withMksName(mksName);
        return this;
    }

    public CliqKeyBuilder withUid(int uid) {
        cliqIdentityBuilder.withUid(uid);
        return this;
    }
}
