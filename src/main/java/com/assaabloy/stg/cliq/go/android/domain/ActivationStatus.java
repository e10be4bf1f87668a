/*
 * Immutable snapshot of an activation: a PIN status derived from three flags, the number of PIN
 * tries left, and an end time. The constructor computes the PinStatus once through
 * PinStatus.calculate and keeps its own copy of the end date. The predicates read only the stored
 * PinStatus, and the end date leaves the object only as milliseconds.
 */
package com.assaabloy.stg.cliq.go.android.domain;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

import java.util.Date;

class ActivationStatus {

    enum PinStatus {

        PIN_NOT_USED,
        PIN_NOT_SET,
        TEMPORARY_PIN_SET,
        NORMAL_PIN_SET;

        public static PinStatus calculate(boolean pinValidationUsed,
                                          boolean normalPinSet,
                                          boolean temporaryPinSet) {

            // A temporary PIN without a normal PIN is rejected; Validate.isTrue throws
            // IllegalArgumentException.
            if (temporaryPinSet) {

                Validate.isTrue(normalPinSet);
            }

            // Flags win in the order temporary, normal, validation. For example,
            // pinValidationUsed=false, normalPinSet=true, temporaryPinSet=false gives
            // NORMAL_PIN_SET, and all three false gives PIN_NOT_USED.
            return temporaryPinSet ? TEMPORARY_PIN_SET :
                    normalPinSet ? NORMAL_PIN_SET :
                            pinValidationUsed ? PIN_NOT_SET : PIN_NOT_USED;
        }
    }

    private final PinStatus pinStatus;
    /**
     * Stored as given, with no range check.
     */
    private final int numPinTriesLeft;
    private final Date activationEnd;

    ActivationStatus(
            boolean pinValidationUsed,
            boolean normalPinSet,
            boolean temporaryPinSet,
            int numPinTriesLeft,
            Date activationEnd) {

        pinStatus = PinStatus.calculate(
                pinValidationUsed,
                normalPinSet,
                temporaryPinSet);

        this.numPinTriesLeft = numPinTriesLeft;
        // Cloned, so later changes to the caller's Date cannot alter this object. A null
        // activationEnd throws NullPointerException here.
        this.activationEnd = (Date) activationEnd.clone();
    }

    @Override
    public boolean equals(Object o) {

        if (this == o) {

            return true;
        }

        if (o == null || getClass() != o.getClass()) {

            return false;
        }

        ActivationStatus that = (ActivationStatus) o;

        EqualsBuilder eb = new EqualsBuilder();
        eb.append(this.pinStatus, that.pinStatus);
        eb.append(this.numPinTriesLeft, that.numPinTriesLeft);
        // Date equality compares the millisecond instants.
        eb.append(this.activationEnd, that.activationEnd);
        return eb.isEquals();
    }

    /**
     * Only the milliseconds are returned, so the internal Date never leaves the object.
     */
    long getActivationEndTimeMillis() {

        return activationEnd.getTime();
    }

    int getNumPinTriesLeft() {
        return numPinTriesLeft;
    }

    @Override
    public int hashCode() {

        HashCodeBuilder hcb = new HashCodeBuilder(17, 37);
        hcb.append(this.pinStatus);
        hcb.append(this.numPinTriesLeft);
        hcb.append(this.activationEnd);
        return hcb.toHashCode();
    }

    boolean isPinSet() {

        return pinStatus == PinStatus.NORMAL_PIN_SET || pinStatus == PinStatus.TEMPORARY_PIN_SET;
    }

    boolean isTemporaryPinSet() {

        return pinStatus == PinStatus.TEMPORARY_PIN_SET;
    }

    /**
     * True for every status except PIN_NOT_USED. This includes NORMAL_PIN_SET reached with
     * pinValidationUsed false, because calculate lets a set PIN outrank that flag.
     */
    boolean isUsingPinValidation() {
        return pinStatus != PinStatus.PIN_NOT_USED;
    }

    @Override
    public String toString() {

        ToStringBuilder b = new ToStringBuilder(this);
        b.append("pinStatus", pinStatus);
        b.append("numPinTriesLeft", numPinTriesLeft);
        b.append("activationEnd", activationEnd);
        return b.toString();
    }
}
