/*
 * Static checks that throw on bad arguments: NullPointerException for null,
 * IllegalArgumentException for a false condition or an empty sequence.
 */
package app.validation;

import java.util.Objects;

public class Preconditions {

    public static void checkArgument(boolean expression, String errorMessage) {
        if (!expression) {
            throw new IllegalArgumentException(errorMessage);
        }
    }

    public static <T extends CharSequence> T checkNotEmpty(T sequence) {
        // A null sequence throws NullPointerException with the same empty message; zero length
        // throws IllegalArgumentException.
        Objects.requireNonNull(sequence, "The validated character sequence is empty");
        if (sequence.length() == 0) {
            throw new IllegalArgumentException("The validated character sequence is empty");
        } else {
            return sequence;
        }
    }

    public static <T> T checkNotNull(T reference) {
        Objects.requireNonNull(reference, "The validated object is null");
        return reference;
    }
}
