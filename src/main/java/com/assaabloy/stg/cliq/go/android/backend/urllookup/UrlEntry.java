/*
 * Holds the URLs of one MKS, filled by Gson from the JSON names given in the annotations, or built
 * by the lookups from three stored strings. equals, hashCode and toString all cover the same five
 * fields. Two entries therefore match only when the primary and secondary remote URLs also agree,
 * and entries built through the three-argument constructor leave those two null.
 */
package com.assaabloy.stg.cliq.go.android.backend.urllookup;

import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class UrlEntry {
    /**
     * Placeholder for the URLs that a remote-only entry lacks; it is non-empty, so
     * PersistedUrlLookup's isEmpty check still accepts an entry built this way.
     */
    private static final String NO_URL = ".";

    /**
     * The JSON name is spelled "enrolmentUrl" while the field and getter use "enrollment"; the
     * annotation value is what parsing matches.
     */
    @SerializedName("enrolmentUrl")
    private String enrollmentUrl;
    @SerializedName("cwmUrl")
    private String cwmUrl;
    @SerializedName("publicRemoteServerUrl")
    private String publicRemoteServerUrl;
    @SerializedName("remoteServerUrlPrimary")
    private String remoteServerUrlPrimary;
    @SerializedName("remoteServerUrlSecondary")
    private String remoteServerUrlSecondary;

    /**
     * All fields start null; the no-argument form is what Gson can use to create instances.
     */
    public UrlEntry() {
    }

    /**
     * Leaves remoteServerUrlPrimary and remoteServerUrlSecondary null.
     */
    UrlEntry(String cwmUrl, String enrollmentUrl, String publicRemoteServerUrl) {
        this.cwmUrl = cwmUrl;
        this.enrollmentUrl = enrollmentUrl;
        this.publicRemoteServerUrl = publicRemoteServerUrl;
    }

    public static UrlEntry createWithRemoteUrl( String publicRemoteServiceUrl) {
        return new UrlEntry(NO_URL, NO_URL, publicRemoteServiceUrl);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Comparing getClass means a subclass instance never equals a plain UrlEntry.
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UrlEntry o1 = (UrlEntry) o;
        EqualsBuilder equalsBuilder = new EqualsBuilder();
        equalsBuilder.append(enrollmentUrl, o1.enrollmentUrl);
        equalsBuilder.append(cwmUrl, o1.cwmUrl);
        equalsBuilder.append(publicRemoteServerUrl, o1.publicRemoteServerUrl);
        equalsBuilder.append(remoteServerUrlPrimary, o1.remoteServerUrlPrimary);
        equalsBuilder.append(remoteServerUrlSecondary, o1.remoteServerUrlSecondary);
        return equalsBuilder.isEquals();
    }

    public String getCwmUrl() {
        return cwmUrl;
    }

    public String getEnrollmentUrl() {
        return enrollmentUrl;
    }

    /**
     * Returns publicRemoteServerUrl, which is the value both lookups store under the remoteUrl
     * suffix.
     */
    public String getRemoteUrl() {
        return publicRemoteServerUrl;
    }

    @Override
    public int hashCode() {
        // Fixed seeds 17 and 37 and the same field order as equals keep equal entries at equal
        // hashes.
        HashCodeBuilder hashCodeBuilder = new HashCodeBuilder(17, 37);
        hashCodeBuilder.append(enrollmentUrl);
        hashCodeBuilder.append(cwmUrl);
        hashCodeBuilder.append(publicRemoteServerUrl);
        hashCodeBuilder.append(remoteServerUrlPrimary);
        hashCodeBuilder.append(remoteServerUrlSecondary);
        return hashCodeBuilder.toHashCode();
    }

    @Override
    public String toString() {
        ToStringBuilder toStringBuilder = new ToStringBuilder(this);
        toStringBuilder.append("enrollmentUrl", enrollmentUrl);
        toStringBuilder.append("cwmUrl", cwmUrl);
        toStringBuilder.append("publicRemoteServerUrl", publicRemoteServerUrl);
        toStringBuilder.append("remoteServerUrlPrimary", remoteServerUrlPrimary);
        toStringBuilder.append("remoteServerUrlSecondary", remoteServerUrlSecondary);
        return toStringBuilder.build();
    }
}
