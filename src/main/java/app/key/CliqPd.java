/*
 * Serializable wrapper around an optional CliqKey. hasKey reports whether one was supplied, and
 * getKey returns it or null.
 */
package app.key;

import java.io.Serializable;
import java.util.Objects;

public class CliqPd implements Serializable {
    private final CliqKey key;

    @SuppressWarnings("WeakerAccess")
    public CliqPd(final CliqKey key) {
        this.key = key;
    }

    public boolean hasKey() {
        return key != null;
    }

    @SuppressWarnings("DesignForExtension")
    public CliqKey getKey() {
        return key;
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        final CliqPd cliqPd = (CliqPd) other;
        return Objects.equals(key, cliqPd.key);
    }

    @Override
    public int hashCode() {
        // Objects.hashCode gives 0 for a missing key, so a CliqPd without a key hashes to 0.
        return 31 * Objects.hashCode(key);
    }

    @Override
    public String toString() {
        return "CliqPd{" +
                "key=" + key +
                '}';
    }
}
