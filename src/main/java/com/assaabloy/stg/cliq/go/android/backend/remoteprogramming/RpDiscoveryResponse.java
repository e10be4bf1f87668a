/*
 * Immutable value holding the minimum and maximum API version reported by service discovery,
 * compared and hashed by both numbers.
 */
package com.assaabloy.stg.cliq.go.android.backend.remoteprogramming;

import java.util.Objects;

import org.apache.commons.lang3.builder.ToStringBuilder;

/** A container for the information received when doing a service discovery. */
@SuppressWarnings("unused")
public class RpDiscoveryResponse {

    /**
     * No check ties the minimum to the maximum; both are stored exactly as received.
     */
    private final int minApiVersion;
    private final int maxApiVersion;


    public RpDiscoveryResponse(int minApiVersion, int maxApiVersion) {
        this.minApiVersion = minApiVersion;
        this.maxApiVersion = maxApiVersion;
    }


    public int getMinApiVersion() {
        return minApiVersion;
    }


    public int getMaxApiVersion() {
        return maxApiVersion;
    }


    @Override
    public boolean equals(Object o) {
        // Equality needs the same class and both bounds to match, so (1, 3) and (1, 4) differ.
        // hashCode uses the same two fields so the two methods stay consistent.
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        RpDiscoveryResponse that = (RpDiscoveryResponse) o;
        return minApiVersion == that.minApiVersion &&
                maxApiVersion == that.maxApiVersion;
    }


    @Override
    public int hashCode() {
        return Objects.hash(minApiVersion, maxApiVersion);
    }


    @Override
    public String toString() {
        return new ToStringBuilder(this)
                .append("minApiVersion", minApiVersion)
                .append("maxApiVersion", maxApiVersion)
                .toString();
    }
}
