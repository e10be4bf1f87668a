package d.a.a.a.c.util;

/**
 * Checks that an int is a non-zero unsigned 16-bit value.
 */
public final class Uint16Validator {

    private Uint16Validator() {
    }

    /**
     * True iff the value is in the range [1, 65535].
     */
    public static boolean isValidUint16(int value) {
        return value >= 1 && value <= 65535;
    }
}
