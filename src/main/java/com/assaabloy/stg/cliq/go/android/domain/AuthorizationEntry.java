/*
 * Abstract base for Gson-mapped authorization entries that carry a state string. The predicates
 * compare that string against the ADDED, CURRENT and REMOVED constants. equals and hashCode use
 * only the state.
 */
package com.assaabloy.stg.cliq.go.android.domain;

import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

import java.io.Serializable;

public abstract class AuthorizationEntry implements Serializable {

    public static final String ADDED = "ADDED";
    public static final String CURRENT = "CURRENT";
    public static final String REMOVED = "REMOVED";

    private static final long serialVersionUID = -5630080048693636065L;

    /**
     * Defaults to ADDED. setState accepts any string, including null, and then all three
     * predicates return false.
     */
    @SerializedName("state")
    private String state = ADDED;

    protected AuthorizationEntry() {
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {

            return true;
        }

        // The getClass comparison means two different subclasses with the same state are never
        // equal.
        if (obj == null || getClass() != obj.getClass()) {

            return false;
        }

        AuthorizationEntry other = (AuthorizationEntry) obj;

        EqualsBuilder eb = new EqualsBuilder();
        eb.append(this.state, other.state);
        return eb.isEquals();
    }

    public String getState() {
        return state;
    }

    @Override
    public int hashCode() {

        HashCodeBuilder hcb = new HashCodeBuilder(17, 37);
        hcb.append(this.state);
        return hcb.toHashCode();
    }

    public boolean isAddedState() {
        return ADDED.equals(state);
    }

    public boolean isCurrentState() {
        return CURRENT.equals(state);
    }

    public boolean isRemovedState() {
        return REMOVED.equals(state);
    }

    public void setState(String state) {
        this.state = state;
    }

    @Override
    public String toString() {

        // The short-prefix style prints the simple class name, without the package or identity
        // hash.
        ToStringBuilder b = new ToStringBuilder(this, ToStringStyle.SHORT_PREFIX_STYLE);
        b.append("state", state);
        return b.build();
    }

}
