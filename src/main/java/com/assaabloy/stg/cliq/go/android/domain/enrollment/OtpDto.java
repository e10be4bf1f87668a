/*
 * Wraps a one-time password string, which Gson serializes under the key otp, and gives value
 * equality on that string.
 */
package com.assaabloy.stg.cliq.go.android.domain.enrollment;

import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

/**
 * One-Time Password (OTP) object.
 */
public class OtpDto {

    @SerializedName("otp")
    private final String otp;

    public OtpDto(final String otp) {
        this.otp = otp;
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        final OtpDto rhs = (OtpDto) object;
        final EqualsBuilder equalsBuilder = new EqualsBuilder();
        // Two null otp values compare equal. hashCode appends the same single field, so equal
        // objects always get equal hash codes.
        equalsBuilder.append(otp, rhs.otp);
        return equalsBuilder.isEquals();
    }

    public String getOtp() {
        return otp;
    }

    @Override
    public int hashCode() {
        final HashCodeBuilder hashCodeBuilder = new HashCodeBuilder(17, 37);
        hashCodeBuilder.append(otp);
        return hashCodeBuilder.toHashCode();
    }
}
