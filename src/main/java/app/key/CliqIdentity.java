/*
 * Immutable, serializable identity of a key: an AA code, a padded MKS name, a function code, a GR
 * and a UID. The constructor checks the three integers with ByteValidator, PortValidator and
 * Uint16Validator and throws IllegalArgumentException for the first one that fails. The name and
 * function code are stored as given. Equality and hashing cover all five fields.
 */
package app.key;

import d.a.a.a.c.util.ByteValidator;
import d.a.a.a.c.util.PortValidator;
import d.a.a.a.c.util.Uint16Validator;

import java.io.Serializable;

public class CliqIdentity implements Serializable {
    private final int aaCode;
    private final PaddedMksName mksName;
    private final FunctionCode functionCode;
    private final int gr;
    private final int uid;

    public CliqIdentity(final int aaCode, final PaddedMksName mksName,
                        final FunctionCode functionCode, final int gr, final int uid) {
        // Checks run in the order aaCode, gr, uid, so only the first failing value is reported.
        if (!ByteValidator.isByte(aaCode)) {
            throw new IllegalArgumentException("The AA Code must be an integer in the range [0, " +
                    "255].");
        }
        if (!PortValidator.isValidPort(gr)) {
            throw new IllegalArgumentException("The GR must be an integer in the range [1, " +
                    "65535].");
        }
        if (!Uint16Validator.isValidUint16(uid)) {
            throw new IllegalArgumentException("The UID must be an integer in the range [1, " +
                    "65535].");
        }

        this.aaCode = aaCode;
        this.mksName = mksName;
        this.functionCode = functionCode;
        this.gr = gr;
        this.uid = uid;
    }

    public int getAaCode() {
        return aaCode;
    }

    public FunctionCode getFunctionCode() {
        return functionCode;
    }

    public int getGr() {
        return gr;
    }

    public PaddedMksName getMksName() {
        return mksName;
    }

    public int getUid() {
        return uid;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || CliqIdentity.class != other.getClass()) {
            return false;
        }

        CliqIdentity that = (CliqIdentity) other;

        // The name is compared with MksName.equals, which uses the untrimmed string, so names that
        // differ only in padding make two identities unequal. mksName must be non-null here and in
        // hashCode.
        return aaCode == that.aaCode &&
                gr == that.gr &&
                uid == that.uid &&
                functionCode == that.functionCode &&
                mksName.equals(that.mksName);
    }

    @Override
    public int hashCode() {
        // This is a 31-multiplier hash over the same five fields equals uses.
        // functionCode.hashCode is the enum's identity hash, so the result can differ between JVM
        // runs.
        int result = aaCode;
        result = 31 * result + mksName.hashCode();
        result = 31 * result + functionCode.hashCode();
        result = 31 * result + gr;
        result = 31 * result + uid;

        return result;
    }

    @Override
    public String toString() {
        return "CliqIdentity{" +
                "aaCode=" + aaCode +
                ", mksName=" + mksName +
                ", functionCode=" + functionCode +
                ", gr=" + gr +
                ", uid=" + uid +
                '}';
    }
}
