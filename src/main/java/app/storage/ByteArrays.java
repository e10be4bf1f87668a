/*
 * Makes defensive copies of byte arrays. Null passes through unchanged; any other array yields a
 * new array of the same length and contents.
 */
package app.storage;

import java.util.Arrays;

import org.jetbrains.annotations.Contract;

/**
 * Thread: Any
 */
public final class ByteArrays {
    private static byte[] copyArray(byte[] array) {
        return array == null ? null : Arrays.copyOf(array, array.length);
    }

    @Contract(value = "null -> null; !null -> !null", pure = true)
    public static byte[] copy(byte[] array) {
        return ByteArrays.copyArray(array);
    }
}
