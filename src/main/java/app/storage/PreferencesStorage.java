/*
 * Stores byte values in a private SharedPreferences file as NO_WRAP Base64 strings via
 * Base64Codec, one preference per key. Writes use apply, so they update memory at once and reach
 * disk asynchronously.
 */
package app.storage;

import android.content.Context;
import android.content.SharedPreferences;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

/**
 * Thread: Any
 */
public final class PreferencesStorage implements Storage {
    private final SharedPreferences preferences;

    public PreferencesStorage(@NotNull Context context, @NotNull String preferencesName) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(preferencesName, "preferencesName");
        // MODE_PRIVATE keeps the file readable only by this app.
        final SharedPreferences sharedPreferences = context.getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        Intrinsics.checkNotNullExpressionValue(sharedPreferences, "context.getSharedPrefere\u2026me, Context.MODE_PRIVATE)");
        this.preferences = sharedPreferences;
    }

    @Override
    public void put(@NotNull String key, @NotNull byte[] value) {
        Intrinsics.checkNotNullParameter(key, "key");
        Intrinsics.checkNotNullParameter(value, "value");
        // Each call opens its own editor and finishes it with apply, so writes are not batched
        // across calls.
        this.preferences.edit().putString(key, Base64Codec.encode(value)).apply();
    }

    @Override
    public void remove(@NotNull String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        this.preferences.edit().remove(key).apply();
    }

    @Nullable
    @Override
    public byte[] get(@NotNull String key) {
        Intrinsics.checkNotNullParameter(key, "key");
        final String base64String = this.preferences.getString(key, null);
        // A missing key yields null; any other stored string is decoded.
        return base64String != null ? Base64Codec.decode(base64String) : null;
    }
}
