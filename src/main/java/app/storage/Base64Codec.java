/*
 * Converts between byte arrays and Base64 text using the Android Base64 class with the NO_WRAP
 * flag, so encoded output has no line breaks. The public encode and decode delegate to private
 * helpers that assert the library returned a non-null result.
 */
package app.storage;

import android.util.Base64;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

/**
 * Thread: Any
 */
public final class Base64Codec {
    private static String encodeBase64(@NotNull byte[] bytes) {
        final String string = Base64.encodeToString(bytes, Base64.NO_WRAP);
        Intrinsics.checkNotNullExpressionValue(string, "Base64.encodeToString(bytes, Base64.NO_WRAP)");
        return string;
    }

    private static byte[] decodeBase64(@NotNull String base64String) {
        final byte[] bytes = Base64.decode(base64String, Base64.NO_WRAP);
        Intrinsics.checkNotNullExpressionValue(bytes, "Base64.decode(base64String, Base64.NO_WRAP)");
        return bytes;
    }

    public static byte[] decode(String base64String) {
        return Base64Codec.decodeBase64(base64String);
    }

    public static String encode(byte[] bytes) {
        return Base64Codec.encodeBase64(bytes);
    }
}
