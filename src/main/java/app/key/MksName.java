/*
 * Serializable MKS name. The factory method of checks the trimmed text against a pattern of 1 to
 * 15 characters that excludes ':' and '#', and throws IllegalArgumentException on failure. getName
 * trims on each call, while equals, hashCode and toString use the stored string unchanged.
 */
package app.key;

import java.io.Serializable;
import java.util.regex.Pattern;

public class MksName implements Serializable {
    private final String name;

    /**
     * Package-private, so outside this package an instance comes only from a factory that
     * validates it.
     */
    MksName(final String name) {
        this.name = name;
    }

    public static MksName of(final String name) {
        final MksName mksName = new MksName(name);
        if (!MksNameValidator.isValid(mksName)) {
            throw new IllegalArgumentException(String.format("MKS name '%s' is invalid.", mksName));
        }
        return mksName;
    }

    /**
     * Returns the trimmed name of the key.
     *
     * @return the trimmed name of the key.
     */
    public String getName() {
        return name.trim();
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        final MksName mksName = (MksName) other;
        return name.equals(mksName.name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    final static class MksNameValidator {
        private static final Pattern PATTERN = Pattern.compile("[^:#]{1,15}");

        static boolean isValid(final MksName mksName) {
            // The whole trimmed string must match. Example: "   " trims to empty and fails the
            // length of 1 to 15, and "A:B" fails because ':' is excluded.
            return PATTERN.matcher(mksName.getName()).matches();
        }
    }
}
