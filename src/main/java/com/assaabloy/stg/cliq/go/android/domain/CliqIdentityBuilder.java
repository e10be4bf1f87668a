/*
 * Mutable builder that collects the five parts of a CliqIdentity: AA code, padded MKS name,
 * function code, gr and uid. build() creates the identity and throws IllegalStateException naming
 * the first part still unset. The with setters return the builder for chaining, and the copy
 * constructor preloads all parts from an existing identity. isSameCliqIdentity compares the
 * current parts with an existing identity without building one. equals and hashCode cover the same
 * five parts.
 */
package com.assaabloy.stg.cliq.go.android.domain;

import app.key.CliqIdentity;
import app.key.FunctionCode;
import app.key.PaddedMksName;
import app.cache.notify.ByteUtils;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

class CliqIdentityBuilder {

    /**
     * Boxed types let null mark a part that has not been set yet; build checks each one.
     */
    private Integer aaCode;
    private PaddedMksName mksName;
    private FunctionCode functionCode;
    private Integer gr;
    private Integer uid;

    CliqIdentityBuilder() {
    }

    CliqIdentityBuilder(CliqIdentity cliqIdentity) {

        aaCode = cliqIdentity.getAaCode();
        // The identity's MKS name is turned into a PaddedMksName through its toString form,
        // because that is the type this builder stores.
        mksName = PaddedMksName.ofPadded(cliqIdentity.getMksName().toString());
        functionCode = cliqIdentity.getFunctionCode();
        gr = cliqIdentity.getGr();
        uid = cliqIdentity.getUid();
    }

    /**
     * Shared null check used by build; identityElement appears only in the message.
     */
    private static void validateForBuild(String identityElement, Object value) {

        if (value == null) {

            throw new IllegalStateException(String.format(
                    "Trying to build a CLIQ identity without %s.",
                    identityElement));
        }
    }

    CliqIdentity build() {

        // Checks run in field order. With only uid missing, the message is "Trying to build a CLIQ
        // identity without uid."; with both AA code and uid missing, only AA code is named.
        validateForBuild("AA code", aaCode);
        validateForBuild("MKS name", mksName);
        validateForBuild("function code", functionCode);
        validateForBuild("gr", gr);
        validateForBuild("uid", uid);

        // The builder's fields are left unchanged, so build can be called again, possibly after
        // changing one part.
        return new CliqIdentity(aaCode, mksName, functionCode, gr, uid);
    }

    @Override
    public boolean equals(Object obj) {

        if (this == obj) {

            return true;
        }

        if (obj == null || getClass() != obj.getClass()) {

            return false;
        }

        CliqIdentityBuilder other = (CliqIdentityBuilder) obj;

        EqualsBuilder eb = new EqualsBuilder();
        eb.append(this.aaCode, other.aaCode);
        eb.append(this.mksName, other.mksName);
        eb.append(this.functionCode, other.functionCode);
        eb.append(this.gr, other.gr);
        eb.append(this.uid, other.uid);
        return eb.isEquals();
    }

    @Override
    public int hashCode() {

        HashCodeBuilder hcb = new HashCodeBuilder(17, 37);
        hcb.append(this.aaCode);
        hcb.append(this.mksName);
        hcb.append(this.functionCode);
        hcb.append(this.gr);
        hcb.append(this.uid);
        return hcb.toHashCode();
    }

    boolean isSameCliqIdentity(CliqIdentity id) {

        EqualsBuilder eb = new EqualsBuilder();
        // The Integer fields are cast to Object so EqualsBuilder uses its null-safe Object
        // overload. An unset part then compares as unequal instead of throwing when unboxed.
        eb.append((Object) this.aaCode, id.getAaCode());
        // The stored PaddedMksName is compared through its equals with the name object the
        // identity returns.
        eb.append(this.mksName, id.getMksName());
        eb.append(this.functionCode, id.getFunctionCode());
        eb.append((Object) this.gr, id.getGr());
        eb.append((Object) this.uid, id.getUid());
        return eb.isEquals();
    }

    @Override
    public String toString() {

        ToStringBuilder b = new ToStringBuilder(this);
        b.append("aaCode", aaCode);
        b.append("mksName", mksName);
        b.append("functionCode", functionCode);
        b.append("gr", gr);
        b.append("uid", uid);
        return b.toString();
    }

    /**
     * Each with setter overwrites one part and returns this same builder, so calls can be chained
     * in any order before build.
     */
    CliqIdentityBuilder withAaCode(int aaCode) {

        this.aaCode = aaCode;
        return this;
    }

    /**
     * The byte is converted through FunctionCode.fromCode and then stored through the FunctionCode
     * overload.
     */
    CliqIdentityBuilder withFunctionCode(byte functionCode) {
        return withFunctionCode(FunctionCode.fromCode(functionCode));
    }

    CliqIdentityBuilder withFunctionCode(FunctionCode functionCode) {

        this.functionCode = functionCode;
        return this;
    }

    // The function code is given as a hex string; only its first byte is used
    CliqIdentityBuilder withFunctionCode(String functionCodeHex) {
        return withFunctionCode(FunctionCode.fromCode(ByteUtils.hexToBytes(functionCodeHex)[0]));
    }

    CliqIdentityBuilder withGr(int gr) {

        this.gr = gr;
        return this;
    }

    CliqIdentityBuilder withMksName(PaddedMksName mksName) {

        this.mksName = mksName;
        return this;
    }

    CliqIdentityBuilder withUid(int uid) {

        this.uid = uid;
        return this;
    }
}
