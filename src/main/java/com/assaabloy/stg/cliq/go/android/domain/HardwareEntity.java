/*
 * Base for keys and cylinders. It stores the uuid, version, state, name, marking and CliqIdentity
 * they share, under fixed JSON names for Gson, and exposes the identity's parts through getters.
 * Subclasses decide what counts as a pending job or being in stock and may restrict setState. Name
 * and marking are the text that search sees, and equality and hashing use all six fields.
 */
package com.assaabloy.stg.cliq.go.android.domain;

import app.key.CliqIdentity;
import app.key.PaddedMksName;

import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

import java.io.Serializable;

public abstract class HardwareEntity implements Searchable, Serializable {
    /**
     * Maximum cylinder/key name length.
     */
    public static final int NAME_MAX_LENGTH = 100;
    private static final long serialVersionUID = 6317064632729748349L;
    @SerializedName("uuid")
    private String uuid;
    @SerializedName("version")
    private String version;
    @SerializedName("state")
    private String state;
    @SerializedName("name")
    private String name;
    @SerializedName("marking")
    private String marking;
    @SerializedName("cliqIdentity")
    private CliqIdentity cliqIdentity;

    /**
     * Leaves every field null, so the identity getters throw NullPointerException until
     * setCliqIdentity has run.
     */
    public HardwareEntity() {
    }

    protected HardwareEntity(String uuid, String version, String state, String name,
                             String marking, CliqIdentity cliqIdentity) {
        this.uuid = uuid;
        this.version = version;
        this.state = state;
        this.name = name;
        this.marking = marking;
        this.cliqIdentity = cliqIdentity;
    }

    public void clearName() {
        // Clear cylinder/key's name by simply setting the name to "".
        setName("");
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Because of the getClass check, a key and a cylinder are never equal, even with identical
        // fields.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        HardwareEntity other = (HardwareEntity) obj;
        EqualsBuilder equalsBuilder = new EqualsBuilder();
        equalsBuilder.append(uuid, other.uuid);
        equalsBuilder.append(version, other.version);
        equalsBuilder.append(name, other.name);
        equalsBuilder.append(marking, other.marking);
        equalsBuilder.append(state, other.state);
        equalsBuilder.append(cliqIdentity, other.cliqIdentity);
        return equalsBuilder.isEquals();
    }

    public int getAaCode() {
        return cliqIdentity.getAaCode();
    }

    public CliqIdentity getCliqIdentity() {
        return cliqIdentity;
    }

    public int getGr() {
        return cliqIdentity.getGr();
    }

    public String getMarking() {
        return marking;
    }

    /**
     * Returns the plain name taken from the padded mks name, while getPaddedMksName returns the
     * padded object itself.
     */
    public String getMksName() {
        return cliqIdentity.getMksName().getName();
    }

    public String getName() {
        return name;
    }

    public PaddedMksName getPaddedMksName() {
        return cliqIdentity.getMksName();
    }

    /**
     * Returns name and marking as the searchable text; either entry may be null.
     */
    @Override
    public String[] getSearchableContent() {
        return new String[]{this.name, marking};
    }

    public String getState() {
        return state;
    }

    public int getUid() {
        return cliqIdentity.getUid();
    }

    public String getUuid() {
        return uuid;
    }

    public String getVersion() {
        return version;
    }

    public abstract boolean hasPendingJob();

    @Override
    public int hashCode() {
        // Hashes the same six fields that equals compares, so equal entities hash alike.
        // Subclasses start their own hash from this value.
        HashCodeBuilder hashCodeBuilder = new HashCodeBuilder(5, 11);
        hashCodeBuilder.append(uuid);
        hashCodeBuilder.append(version);
        hashCodeBuilder.append(name);
        hashCodeBuilder.append(marking);
        hashCodeBuilder.append(state);
        hashCodeBuilder.append(cliqIdentity);
        return hashCodeBuilder.toHashCode();
    }

    public abstract boolean isInStock();

    /**
     * Calls equals on this entity's state, so this state must not be null, while the other
     * entity's state may be.
     */
    public boolean isSameState(HardwareEntity other) {
        return this.getState().equals(other.getState());
    }

    public void setCliqIdentity(CliqIdentity cliqIdentity) {
        this.cliqIdentity = cliqIdentity;
    }

    public void setMarking(String marking) {
        this.marking = marking;
    }

    public void setName(String newName) {
        this.name = newName;
    }

    public void setState(String state) {
        this.state = state;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        ToStringBuilder toStringBuilder = new ToStringBuilder(this);
        toStringBuilder.append("uuid", uuid);
        toStringBuilder.append("version", version);
        toStringBuilder.append("state", state);
        // The name is always printed as the fixed placeholder [hidden], never its real value.
        toStringBuilder.append("name", "[hidden]");
        toStringBuilder.append("marking", marking);
        toStringBuilder.append("cliqIdentity", cliqIdentity);
        return toStringBuilder.build();
    }
}
