package app.ble.cliq.error.keyupdate;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.chain.ble.ResponseCode;
import client.backend.BackendError;

import java.io.Serializable;
import java.util.Objects;

/**
 * Contains details about what errors can occur when updating a Cliq key.
 */
@SuppressWarnings("WeakerAccess")
public class KeyUpdateError implements Serializable {
    /** Errors which can occur during an update attempt. */
    public enum ErrorType {
        /** The Cliq key returned an error during the operation. The command response details the error. */
        COMMAND_FAILED,
        /** The Cliq key disconnected during the operation. */
        BLE_DISCONNECTED,
        /** The Cliq key did not respond within the time limit. */
        BLE_TIMEOUT,
        /** No Cliq key was available. */
        NO_KEY,
        /** The backend server returned an error during the operation. The backend error details the error. */
        SERVER,
        /** The key system is not licensed. */
        UNLICENSED_MKS,
        /** An unknown error occurred. */
        UNKNOWN
    }

    /** The type of update error that occurred. */
    private final ErrorType type;

    /**
     * If the {@link KeyUpdateError#type} is {@link KeyUpdateError.ErrorType#COMMAND_FAILED} then this is the response or {@code null}.
     */
    @Nullable
    private final ResponseCode commandResponse;

    /**
     * If the {@link KeyUpdateError#type} is {@link KeyUpdateError.ErrorType#SERVER} then this is the backend error or {@code null}.
     */
    @Nullable
    private final BackendError backendError;

    // Constructs an unknown error once when the class is loaded.
    static {
        // Runs the constructor checks for UNKNOWN at class load. The instance is not stored.
        new KeyUpdateError(KeyUpdateError.ErrorType.UNKNOWN);
    }

    /**
     * Passes no details, so SERVER and COMMAND_FAILED always throw here. Only the other types can
     * be built this way.
     */
    public KeyUpdateError(KeyUpdateError.ErrorType type) {
        this(type, null, null);
    }

    /**
     * SERVER must carry a backend error and COMMAND_FAILED a command response. Other types accept
     * any details unchecked.
     */
    private KeyUpdateError(@NonNull ErrorType type, @Nullable ResponseCode commandResponse, @Nullable BackendError backendError) {
        if (type == ErrorType.SERVER && backendError == null)
            throw new IllegalArgumentException("Backend error must be provided for server error type");
        if (type == ErrorType.COMMAND_FAILED && commandResponse == null)
            throw new IllegalArgumentException("Command response must be provided for command failed type");

        this.type = type;
        this.commandResponse = commandResponse;
        this.backendError = backendError;
    }

    /**
     * If the {@link KeyUpdateError#type} is {@link KeyUpdateError.ErrorType#SERVER} then this is the backend error or {@code null}.
     */
    @Nullable
    public BackendError getBackendError() {
        return backendError;
    }

    /**
     * If the {@link KeyUpdateError#type} is {@link KeyUpdateError.ErrorType#COMMAND_FAILED} then this is the response or {@code null}.
     */
    @Nullable
    public ResponseCode getCommandResponse() {
        return commandResponse;
    }

    /** The type of update error that occurred. */
    @NonNull
    public ErrorType getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact class, so a subclass instance is never equal.
        if (o == null || KeyUpdateError.class != o.getClass()) return false;
        KeyUpdateError that = (KeyUpdateError)o;
        // The command response is compared by reference and the backend error through its equals.
        return type == that.type && commandResponse == that.commandResponse && Objects.equals(backendError, that.backendError);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares.
        return Objects.hash(type, commandResponse, backendError);
    }

    @Override
    public String toString() {
        return "BleCliqKeyUpdateError{" + "type=" + type + ", commandResponse=" + commandResponse + ", backendError=" + backendError + '}';
    }
}
