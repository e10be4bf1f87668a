package com.assaabloy.stg.cliq.go.android.domain;

import com.assaabloy.stg.cliq.android.common.util.ByteUtil;
import com.assaabloy.stg.cliq.android.common.util.FixedLengthString15;

import java.io.Serializable;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Immutable CLIQ identity.
 */
public class CliqIdentity implements Serializable {

    /**
     * Keep this value unless the serialized form becomes incompatible. Changing it breaks reading
     * previously stored identities.
     */
    private static final long serialVersionUID = -5277598825702833106L;

    /** Can not be changed. */
    private final int aaCode;
    /** Can not be changed. */
    private final FixedLengthString15 mksName;
    /** s.a */
    private final String functionCode;
    /** s.a. */
    private final int gr;
    /** s.a. */
    private final int uid;


    /**
     * Constructs immutable CLIQ identity.
     * @param aCode AA code
     * @param aMksName MKS name, can't be NULL.
     * @param aFunctionCode can't be NULL.
     * @param aGr GR value
     * @param aUid UID value
     *
     * Guards at start: {@link Validate#notNull(Object)}.
     */
    public CliqIdentity(
            int aCode, FixedLengthString15 aMksName,
            String aFunctionCode, int aGr, int aUid) {

        // Only the reference arguments are checked. The int values are accepted unchanged,
        // including zero and negative numbers.
        Validate.notNull(aMksName);
        Validate.notNull(aFunctionCode);

        aaCode = aCode;
        mksName = aMksName;
        functionCode = aFunctionCode;
        gr = aGr;
        uid = aUid;
    }

    public int getAaCode() {
        return aaCode;
    }

    /**
     * @return MKS name, can't be NULL.
     */
    public FixedLengthString15 getMksName() {
        return mksName;
    }

    /**
     * Internal use only at the moment.
     * @return can't be NULL.
     */
    String getFunctionCode() {
        return functionCode;
    }

    /**
     * Internal use only at the moment. See comments for {@link #getFunctionCode()}.
     * @return function code as byte value
     */
    byte getFunctionCodeAsByte() {
        // functionCode is held as hex text and converted on every call. Only the first byte of the
        // result is returned, and any further bytes are ignored.
        return ByteUtil.toByteArray(functionCode)[0];
    }

    public int getGr() {
        return gr;
    }

    public int getUid() {
        return uid;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;

        if (this == o) {
            result = true;
        } else if ((o == null) || (getClass() != o.getClass())) {
            result = false;
        } else {
            CliqIdentity that = (CliqIdentity)o;

            // All five fields take part in equality. Keep them in step with hashCode, which
            // appends the same fields.
            result =
                new EqualsBuilder()
                    .append(aaCode, that.aaCode)
                    .append(gr, that.gr)
                    .append(uid, that.uid)
                    .append(mksName, that.mksName)
                    .append(functionCode, that.functionCode)
                    .isEquals();
        }

        return result;
    }

    @Override
    public int hashCode() {
        // HashCodeBuilder requires odd numbers and throws IllegalArgumentException for even ones.
        return
            new HashCodeBuilder(17, 37)
                .append(aaCode)
                .append(mksName)
                .append(functionCode)
                .append(gr)
                .append(uid)
                .toHashCode();
    }

    @Override
    public String toString() {
        return
            new ToStringBuilder(this)
                .append("aaCode", aaCode)
                .append("mksName", mksName)
                .append("functionCode", functionCode)
                .append("gr", gr)
                .append("uid", uid)
                .toString();
    }
}
