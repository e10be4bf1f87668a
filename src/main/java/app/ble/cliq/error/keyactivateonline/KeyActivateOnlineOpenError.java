package app.ble.cliq.error.keyactivateonline;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.chain.ble.ResponseCode;
import client.backend.BackendError;

import java.io.Serializable;
import java.util.Objects;

/**
 * Contains details about what errors can occur when activating and opening online with a Cliq key.
 */
@SuppressWarnings("WeakerAccess")
public class KeyActivateOnlineOpenError implements Serializable {
    /** Errors which can occur during an open attempt. */
    public enum ErrorType {
        /** Authentication with the Cliq key failed. */
        AUTHENTICATION_FAILED,
        /**
         * The Cliq key returned an error during the operation. The command response details the error.
         */
        COMMAND_FAILED,
        /** The Cliq key disconnected during the operation. */
        BLE_DISCONNECTED,
        /** The Cliq key did not respond within the time limit. */
        BLE_TIMEOUT,
        NO_K_CONNECT,
        /** No Cliq key was available. */
        NO_KEY,
        /** The PIN is blocked. */
        PIN_BLOCKED,
        /** The PIN entered was wrong. The number of PIN tries left is provided. */
        PIN_WRONG,
        /** The backend server returned an error during the operation. The backend error details the error. */
        SERVER,
        /** The key system is not licensed. */
        UNLICENSED_MKS,
        /** An unknown error occurred. */
        UNKNOWN
    }

    /** The type of error that occurred. */
    private final ErrorType type;

    /**
     * If the {@link KeyActivateOnlineOpenError#type} is {@link KeyActivateOnlineOpenError.ErrorType#COMMAND_FAILED} then this is the response
     * or {@code null}.
     */
    @Nullable
    private final ResponseCode commandResponse;

    /**
     * If the {@link KeyActivateOnlineOpenError#type} is {@link KeyActivateOnlineOpenError.ErrorType#PIN_WRONG} then this is the number of
     * times left to try for the key or {@code null}.
     */
    @Nullable
    private final Integer numPinTriesLeft;

    /**
     * If the {@link KeyActivateOnlineOpenError#type} is {@link KeyActivateOnlineOpenError.ErrorType#SERVER} then this is the backend error
     * or {@code null}.
     */
    @Nullable
    private final BackendError backendError;

    // Constructs an unknown error once when the class is loaded.
    static {
        // Runs the constructor checks for UNKNOWN at class load. The instance is not stored.
        new KeyActivateOnlineOpenError(KeyActivateOnlineOpenError.ErrorType.UNKNOWN);
    }

    /**
     * Passes no details, so SERVER, COMMAND_FAILED and PIN_WRONG always throw here. Only the
     * remaining types can be built through this constructor.
     */
    public KeyActivateOnlineOpenError(KeyActivateOnlineOpenError.ErrorType type) {
        this(type, null, null, null);
    }

    /**
     * Each of three types needs its detail: a backend error for SERVER, a command response for
     * COMMAND_FAILED, and a tries count for PIN_WRONG. Details given with other types are stored
     * without checks.
     */
    private KeyActivateOnlineOpenError(@NonNull ErrorType type,
                               @Nullable ResponseCode commandResponse,
                               @Nullable Integer numPinTriesLeft,
                               @Nullable BackendError backendError) {
        if (type == ErrorType.SERVER && backendError == null)
            throw new IllegalArgumentException("Backend error must be provided for server error type");
        if (type == ErrorType.COMMAND_FAILED && commandResponse == null)
            throw new IllegalArgumentException("Command response must be provided for command failed type");
        if (type == ErrorType.PIN_WRONG && numPinTriesLeft == null)
            throw new IllegalArgumentException("Num PIN tries left must be provided for PIN wrong type");

        this.type = type;
        this.commandResponse = commandResponse;
        this.numPinTriesLeft = numPinTriesLeft;
        this.backendError = backendError;
    }

    /**
     * If the {@link KeyActivateOnlineOpenError#type} is {@link KeyActivateOnlineOpenError.ErrorType#SERVER} then this is the backend
     * error or {@code null}.
     */
    @Nullable
    public BackendError getBackendError() {
        return backendError;
    }

    /**
     * If the {@link KeyActivateOnlineOpenError#type} is {@link KeyActivateOnlineOpenError.ErrorType#COMMAND_FAILED} then this is the
     * response or {@code null}.
     */
    @Nullable
    public ResponseCode getCommandResponse() {
        return commandResponse;
    }

    /** The type of error that occurred. */
    @NonNull
    public ErrorType getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact class, so subclass instances never compare equal.
        if (o == null || KeyActivateOnlineOpenError.class != o.getClass()) return false;
        KeyActivateOnlineOpenError that = (KeyActivateOnlineOpenError)o;
        // The command response is compared by reference. The tries count and backend error are
        // compared by value.
        return type == that.type && commandResponse == that.commandResponse && Objects.equals(numPinTriesLeft, that.numPinTriesLeft) &&
               Objects.equals(backendError, that.backendError);
    }

    @Override
    public int hashCode() {
        // Hashes all four fields equals compares, so equal errors hash alike.
        return Objects.hash(type, commandResponse, numPinTriesLeft, backendError);
    }

    @Override
    public String toString() {
        // Prints the tries count, which has no public getter in this class.
        return "BleCliqKeyActivateOnlineOpenError{" + "type=" + type + ", commandResponse=" + commandResponse + ", numPinTriesLeft=" +
               numPinTriesLeft + ", backendError=" + backendError + '}';
    }
}
