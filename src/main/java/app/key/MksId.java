/*
 * Serializable pair of an AA code and an MKS name; the AA code is checked with ByteValidator on
 * construction. Equality, hashing and toString use the trimmed name, whereas MksName's own equals
 * uses the raw string.
 */
package app.key;

import d.a.a.a.c.util.ByteValidator;

import java.io.Serializable;

public class MksId implements Serializable {
    private final int aaCode;
    private final MksName mksName;

    @SuppressWarnings("WeakerAccess")
    public MksId(final int aaCode, final MksName mksName) {
        if (!ByteValidator.isByte(aaCode)) {
            throw new IllegalArgumentException("The AA Code must be an integer in the range [0, " +
                    "255].");
        }

        this.aaCode = aaCode;
        this.mksName = mksName;
    }

    public int getAaCode() {
        return aaCode;
    }

    public MksName getMksName() {
        return mksName;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || MksId.class != other.getClass()) {
            return false;
        }

        final MksId mksId = (MksId) other;

        // Example: a padded "AB" followed by 13 spaces and a plain "AB" with the same AA code are
        // equal here. hashCode uses the same trimmed string, so they also hash alike.
        return aaCode == mksId.aaCode &&
                mksName.getName().equals(mksId.mksName.getName());

    }

    @Override
    public int hashCode() {
        int result;
        result = aaCode;
        result = 31 * result + mksName.getName().hashCode();

        return result;
    }

    @Override
    public String toString() {
        return "MksId{" +
                "aaCode=" + aaCode +
                ", mksName=" + mksName.getName() +
                '}';
    }
}
