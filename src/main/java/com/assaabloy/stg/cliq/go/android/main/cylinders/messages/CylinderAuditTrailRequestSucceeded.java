/*
 * Final event with one boolean flag that can only be set through the two static factories, because
 * the constructor is private. Equality and hashing follow that flag alone, so any two instances
 * built by the same factory are equal and interchangeable.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.messages;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public final class CylinderAuditTrailRequestSucceeded {
    private final boolean assignment;

    /**
     * Private, so createWithAssignment and createWithoutAssignment are the only ways to build an
     * instance.
     */
    private CylinderAuditTrailRequestSucceeded(boolean assignment) {
        this.assignment = assignment;
    }

    public static CylinderAuditTrailRequestSucceeded createWithoutAssignment() {
        return new CylinderAuditTrailRequestSucceeded(false);
    }

    public static CylinderAuditTrailRequestSucceeded createWithAssignment() {
        return new CylinderAuditTrailRequestSucceeded(true);
    }

    public boolean isAssignment() {
        return assignment;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;

        if (this == o) {
            result = true;
        } else if (o == null || getClass() != o.getClass()) {
            result = false;
        } else {
            CylinderAuditTrailRequestSucceeded that = (CylinderAuditTrailRequestSucceeded) o;
            result = new EqualsBuilder()
                    .append(assignment, that.assignment)
                    .isEquals();
        }

        return result;
    }

    @Override
    public int hashCode() {
        // The hash is 17 * 37 plus a term for the flag; the two flag values yield different
        // hashes, matching equals.
        return new HashCodeBuilder(17, 37)
                .append(assignment)
                .toHashCode();
    }
}
