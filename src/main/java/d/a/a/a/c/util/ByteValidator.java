package d.a.a.a.c.util;

/**
 * Checks that an int fits in one unsigned byte.
 */
public final class ByteValidator {

    private ByteValidator() {
    }

    /**
     * True iff the value is in the range [0, 255].
     */
    public static boolean isByte(int value) {
        return value >= 0 && value <= 255;
    }
}
