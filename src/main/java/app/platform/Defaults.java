/*
 * Picks value when non-null, else defaultValue, which may be null.
 */
package app.platform;

public final class Defaults {

    public static <T> T firstNonNull(T value, T defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        return value;
    }
}
