/*
 * Wraps a signed certificate string, which Gson maps to and from the JSON key signedCertificate.
 */
package com.assaabloy.stg.cliq.go.android.domain.enrollment;

import com.google.gson.annotations.SerializedName;

/**
 * Includes the signed certificate.
 */
public class SignedCertificateDto {

    @SerializedName("signedCertificate")
    private final String signedCertificate;

    public SignedCertificateDto(final String signedCertificate) {
        this.signedCertificate = signedCertificate;
    }

    public String getSignedCertificate() {
        return signedCertificate;
    }
}
