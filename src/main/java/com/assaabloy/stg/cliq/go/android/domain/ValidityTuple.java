/*
 * Pairs the validity currently programmed with the validity that should be programmed, and reports
 * a pending job whenever the two differ by Validity.equals. The programmed side is fixed at
 * construction, while the desired side can be replaced through setDesired. The range and
 * always/never-valid queries each delegate to the side they name.
 */
package com.assaabloy.stg.cliq.go.android.domain;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

import java.io.Serializable;

/**
 * A tuple of {@link Validity} that represents different steps in a validity programming process.
 */
public class ValidityTuple implements Serializable {

    /**
     * Fixed serialVersionUID for Serializable; changing it makes tuples serialized earlier
     * unreadable.
     */
    private static final long serialVersionUID = 4988271709742550140L;

    private final Validity programmed;
    private Validity desired;


    public ValidityTuple(final Validity programmed, final Validity desired) {
        this.programmed = programmed;
        this.desired = desired;
    }


    /**
     * The copy is shallow: the new tuple refers to the same Validity objects, and only a later
     * setDesired on one tuple leaves the other unaffected.
     */
    public ValidityTuple createCopy() {
        return new ValidityTuple(programmed, desired);
    }


    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        final ValidityTuple otherTuple = (ValidityTuple) other;

        final EqualsBuilder builder = new EqualsBuilder();
        builder.append(programmed, otherTuple.programmed);
        builder.append(desired, otherTuple.desired);

        return builder.isEquals();
    }

    public Validity getDesired() {
        return desired;
    }

    public SimpleDate getDesiredRangeEndDate() {
        // Like the other delegating getters, this throws NullPointerException if the side it names
        // is null.
        return desired.getRangeEnd();
    }

    public SimpleDate getDesiredRangeStartDate() {
        return desired.getRangeStart();
    }

    public Validity getProgrammed() {
        return programmed;
    }

    public SimpleDate getProgrammedRangeEndDate() {
        return programmed.getRangeEnd();
    }

    public SimpleDate getProgrammedRangeStartDate() {
        return programmed.getRangeStart();
    }

    public boolean hasPendingJob() {
        // equals is called on programmed, so programmed must be non-null here.
        return !programmed.equals(desired);
    }

    @Override
    public int hashCode() {
        final HashCodeBuilder hashCodeBuilder = new HashCodeBuilder(17, 37);
        hashCodeBuilder.append(programmed);
        hashCodeBuilder.append(desired);
        // Both sides are hashed, so the hash changes after setDesired. A tuple stored as a hash
        // key must not have its desired side replaced while it is stored.
        return hashCodeBuilder.toHashCode();
    }

    public boolean isDesiredAlwaysValid() {
        return desired.isAlwaysValid();
    }

    public boolean isDesiredNeverValid() {
        return desired.isNeverValid();
    }

    public boolean isDesiredRange() {
        return desired.isRange();
    }

    public boolean isProgrammedAlwaysValid() {
        return programmed.isAlwaysValid();
    }

    public boolean isProgrammedNeverValid() {
        return programmed.isNeverValid();
    }

    public boolean isProgrammedRange() {
        return programmed.isRange();
    }

    public void setDesired(final Validity desired) {
        this.desired = desired;
    }

    @Override
    public String toString() {
        final ToStringBuilder toStringBuilder = new ToStringBuilder(this);
        toStringBuilder.append("programmed", programmed);
        toStringBuilder.append("desired", desired);
        return toStringBuilder.toString();
    }
}
