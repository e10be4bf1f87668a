/*
 * Holds a certificate signing request and a password for enrollment, which Gson serializes under
 * the keys csrRequest and pinCode. Equality and hash code cover both fields. toString prints the
 * CSR but replaces the password with a fixed placeholder.
 */
package com.assaabloy.stg.cliq.go.android.domain.enrollment;

import com.google.gson.annotations.SerializedName;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Combination of the Certificate Signing Request (CSR) and Password to enroll.
 */
public class CsrAndPasswordDto {

    @SerializedName("csrRequest")
    private final String csr;
    @SerializedName("pinCode")
    private final String password;

    public CsrAndPasswordDto(final String csr, final String password) {
        this.csr = csr;
        this.password = password;
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || getClass() != object.getClass()) {
            return false;
        }

        final CsrAndPasswordDto rhs = (CsrAndPasswordDto) object;
        // The comparison is null-safe: EqualsBuilder treats two null values as equal, so two null
        // CSRs match.
        final EqualsBuilder equalsBuilder = new EqualsBuilder();
        equalsBuilder.append(csr, rhs.csr);
        equalsBuilder.append(password, rhs.password);
        return equalsBuilder.isEquals();
    }

    public String getCsr() {
        return csr;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public int hashCode() {
        final HashCodeBuilder hashCodeBuilder = new HashCodeBuilder(17, 37);
        hashCodeBuilder.append(csr);
        hashCodeBuilder.append(password);
        return hashCodeBuilder.toHashCode();
    }

    @Override
    public String toString() {
        final ToStringBuilder toStringBuilder = new ToStringBuilder(this);
        toStringBuilder.append("csr", csr);
        // The placeholder keeps the password out of any printed form; the real value is reachable
        // only through getPassword.
        toStringBuilder.append("password", "[hidden]");
        return toStringBuilder.build();
    }
}
