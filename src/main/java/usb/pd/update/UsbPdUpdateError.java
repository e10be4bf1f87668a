/*
 * Value object describing why a USB PD update failed: an ErrorType plus, for SERVER errors, the
 * BackendError behind it. The public constructors cover these two cases. equals and hashCode
 * compare both fields, so two errors match only when type and backend error are equal.
 */
package usb.pd.update;

import client.backend.BackendError;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.Serializable;
import java.util.Objects;

public class UsbPdUpdateError implements Serializable {

    /**
     * Fallback used by the operation when no error was recorded before failure.
     */
    @NotNull
    static final UsbPdUpdateError UNKNOWN_ERROR = new UsbPdUpdateError(ErrorType.UNKNOWN);

    @Nullable
    private final BackendError backendError;

    @NotNull
    private final ErrorType type;

    public UsbPdUpdateError(@NotNull BackendError backendError) {
        this(ErrorType.SERVER, backendError);
    }

    public UsbPdUpdateError(@NotNull ErrorType type) {
        this(type, null);
    }

    private UsbPdUpdateError(@NotNull ErrorType type, @Nullable BackendError backendError) {
        // A SERVER error must carry its cause, so new UsbPdUpdateError(ErrorType.SERVER) always
        // throws here; the BackendError constructor is the way to build one.
        if (type == ErrorType.SERVER && backendError == null) {
            throw new IllegalArgumentException("Backend error must be provided for server error type");
        }

        this.type = type;
        this.backendError = backendError;
    }

    @Nullable
    public BackendError getBackendError() {
        return backendError;
    }

    @NotNull
    public ErrorType getType() {
        return type;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;

        // The exact class must match, so a subclass instance never equals a UsbPdUpdateError.
        if (o == null || UsbPdUpdateError.class != o.getClass()) return false;

        final UsbPdUpdateError that = (UsbPdUpdateError) o;
        return type == that.type && Objects.equals(backendError, that.backendError);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, backendError);
    }

    @Override
    @NotNull
    public String toString() {
        return "UsbCliqPdUpdateError{" +
                "type=" + type +
                ", backendError=" + backendError +
                "}";
    }

    public enum ErrorType {
        USB_DISCONNECTED, USB_TIMEOUT, NO_KEY, SERVER, UNLICENSED_MKS, UNKNOWN
    }
}
