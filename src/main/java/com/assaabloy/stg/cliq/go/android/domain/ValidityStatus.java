/*
 * Holds a validity window as two millisecond instants plus a revalidation flag, and classifies
 * that window. A window whose start and end both equal CLIQ_TIME_START counts as always valid, and
 * one whose end lies before its start counts as never valid. The Date arguments are reduced to
 * longs at construction, so later changes to those Date objects do not alter the status. equals,
 * hashCode and toString all work from the stored values.
 */
package com.assaabloy.stg.cliq.go.android.domain;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

import java.util.Date;

class ValidityStatus {

    /** Start point of the CLIQ time representation (946598400000 millis). */
    static final long CLIQ_TIME_START = 946598400000L;

    private final boolean usingRevalidation;
    private final long validityStartTimeMillis;
    private final long validityEndTimeMillis;


    ValidityStatus(final boolean usingRevalidation,
                   final Date validityStart,
                   final Date validityEnd) {

        this.usingRevalidation = usingRevalidation;
        // Both dates must be non-null, since getTime is called on them directly and a null throws
        // NullPointerException.
        this.validityStartTimeMillis = validityStart.getTime();
        this.validityEndTimeMillis = validityEnd.getTime();
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        final ValidityStatus rhs = (ValidityStatus) object;
        final EqualsBuilder equalsBuilder = new EqualsBuilder();
        equalsBuilder.append(usingRevalidation, rhs.usingRevalidation);
        equalsBuilder.append(validityStartTimeMillis, rhs.validityStartTimeMillis);
        equalsBuilder.append(validityEndTimeMillis, rhs.validityEndTimeMillis);
        return equalsBuilder.isEquals();
    }

    long getValidityEndTimeMillis() {
        return validityEndTimeMillis;
    }

    long getValidityStartTimeMillis() {
        return validityStartTimeMillis;
    }

    @Override
    public int hashCode() {
        final HashCodeBuilder hashCodeBuilder = new HashCodeBuilder(17, 37);
        hashCodeBuilder.append(usingRevalidation);
        hashCodeBuilder.append(validityStartTimeMillis);
        hashCodeBuilder.append(validityEndTimeMillis);
        return hashCodeBuilder.toHashCode();
    }

    boolean isAlwaysValid() {
        // Both ends must equal the marker. For example, start = end = CLIQ_TIME_START gives true,
        // while start = CLIQ_TIME_START with any other end gives false. Such a window has its end
        // not before its start, so isNeverValid is false for it.
        return validityStartTimeMillis == CLIQ_TIME_START && validityEndTimeMillis == CLIQ_TIME_START;
    }

    boolean isNeverValid() {
        // The comparison is strict, so equal start and end is not never-valid. For example, start
        // 2000 and end 1000 gives true.
        return validityEndTimeMillis < validityStartTimeMillis;
    }

    boolean isUsingRevalidation() {
        return usingRevalidation;
    }

    @Override
    public String toString() {
        final ToStringBuilder toStringBuilder = new ToStringBuilder(this);
        toStringBuilder.append("alwaysValid", isAlwaysValid());
        toStringBuilder.append("neverValid", isNeverValid());
        toStringBuilder.append("usingRevalidation", usingRevalidation);
        // Dates are rebuilt from the stored millis only to make the output readable.
        toStringBuilder.append("validityStart", new Date(validityStartTimeMillis));
        toStringBuilder.append("validityEnd", new Date(validityEndTimeMillis));
        return toStringBuilder.toString();
    }
}
