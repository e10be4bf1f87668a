package com.assaabloy.stg.cliq.go.android.backend.urllookup;

import d.b.d.x.c_2;

import i.a.a.c.j.b_2;
import i.a.a.c.j.d_2;
import i.a.a.c.j.f_2;

public class UrlEntry {
    /**
     * Placeholder for the cwm and enrollment URLs in createWithRemoteUrl. It is non-empty and
     * non-null, so such an entry passes the completeness checks of both lookups.
     */
    private static final String NO_URL = ".";

    /**
     * The annotation value is spelled "enrolmentUrl", unlike the field name.
     */
    @c_2("enrolmentUrl")
    private String enrollmentUrl;
    @c_2("cwmUrl")
    private String cwmUrl;
    @c_2("publicRemoteServerUrl")
    private String publicRemoteServerUrl;
    @c_2("remoteServerUrlPrimary")
    private String remoteServerUrlPrimary;
    @c_2("remoteServerUrlSecondary")
    private String remoteServerUrlSecondary;

    /**
     * Leaves all five fields null.
     */
    public UrlEntry() {
    }

    /**
     * The primary and secondary remote URLs stay null here.
     */
    UrlEntry(String cwmUrl, String enrollmentUrl, String publicRemoteServerUrl) {
        this.cwmUrl = cwmUrl;
        this.enrollmentUrl = enrollmentUrl;
        this.publicRemoteServerUrl = publicRemoteServerUrl;
    }

    public static UrlEntry createWithRemoteUrl( String publicRemoteServiceUrl) {
        return new UrlEntry(NO_URL, NO_URL, publicRemoteServiceUrl);
    }

    /**
     * equals, hashCode and toString each cover the same five fields. Add any new field to all
     * three.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        UrlEntry o1 = (UrlEntry) o;
        b_2 equalsBuilder = new b_2();
        equalsBuilder.g(enrollmentUrl, o1.enrollmentUrl);
        equalsBuilder.g(cwmUrl, o1.cwmUrl);
        equalsBuilder.g(publicRemoteServerUrl, o1.publicRemoteServerUrl);
        equalsBuilder.g(remoteServerUrlPrimary, o1.remoteServerUrlPrimary);
        equalsBuilder.g(remoteServerUrlSecondary, o1.remoteServerUrlSecondary);
        return equalsBuilder.w();
    }

    public String getCwmUrl() {
        return cwmUrl;
    }

    public String getEnrollmentUrl() {
        return enrollmentUrl;
    }

    /**
     * Returns only the public remote server URL. The primary and secondary URLs have no getter.
     */
    public String getRemoteUrl() {
        return publicRemoteServerUrl;
    }

    @Override
    public int hashCode() {
        d_2 hashCodeBuilder = new d_2(17, 37);
        hashCodeBuilder.g(enrollmentUrl);
        hashCodeBuilder.g(cwmUrl);
        hashCodeBuilder.g(publicRemoteServerUrl);
        hashCodeBuilder.g(remoteServerUrlPrimary);
        hashCodeBuilder.g(remoteServerUrlSecondary);
        return hashCodeBuilder.u();
    }

    @Override
    public String toString() {
        f_2 toStringBuilder = new f_2(this);
        toStringBuilder.c("enrollmentUrl", enrollmentUrl);
        toStringBuilder.c("cwmUrl", cwmUrl);
        toStringBuilder.c("publicRemoteServerUrl", publicRemoteServerUrl);
        toStringBuilder.c("remoteServerUrlPrimary", remoteServerUrlPrimary);
        toStringBuilder.c("remoteServerUrlSecondary", remoteServerUrlSecondary);
        return toStringBuilder.f();
    }
}
