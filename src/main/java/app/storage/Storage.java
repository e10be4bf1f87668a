/*
 * Key-to-bytes store; get returns null when no value exists for the key.
 */
package app.storage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface Storage {
    void put(@NotNull String key, @NotNull byte[] value);

    void remove(@NotNull String key);

    @Nullable
    byte[] get(@NotNull String key);
}
