/*
 * Unchecked exception for storage read or write failures, carrying a non-null message and,
 * optionally, the underlying cause.
 */
package app.storage;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import kotlin.jvm.internal.Intrinsics;

/**
 * Thread: Any
 */
public final class StorageException extends RuntimeException {
    @Contract(pure = true)
    private static String checkMessage(@NotNull String message) {
        Intrinsics.checkNotNullParameter(message, "message");
        return message;
    }
    @Contract(pure = true)
    public StorageException(@NotNull String message, @Nullable Throwable cause) {
        super(checkMessage(message), cause);
    }
}
