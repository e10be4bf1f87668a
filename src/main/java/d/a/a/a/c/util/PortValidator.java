package d.a.a.a.c.util;

/**
 * Checks that an int is a valid port number.
 */
public final class PortValidator {

    private PortValidator() {
    }

    /**
     * True iff the value is in the range [1, 65535].
     */
    public static boolean isValidPort(int value) {
        return value >= 1 && value <= 65535;
    }
}
