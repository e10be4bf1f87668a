package app.ble.cliq.error.pin;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.chain.ble.ResponseCode;

import java.io.Serializable;
import java.util.Objects;

/**
 * Contains details about what errors can occur during PIN operations on a Cliq key.
 */
@SuppressWarnings("WeakerAccess")
public class PinError implements Serializable {
    /** The type of PIN error that occurred. */
    private final PinErrorType type;

    /**
     * If the {@link PinError#type} is {@link PinErrorType#COMMAND_FAILED} then this is the response or {@code null}.
     */
    @Nullable
    private final ResponseCode commandResponse;

    /**
     * If the {@link PinError#type} is {@link PinErrorType#PIN_WRONG} then this is the number of times left to try for the key or {@code
     * null}.
     */
    @Nullable
    private final Integer numPinTriesLeft;

    /**
     * Package-private, so only this package creates these errors. It passes no details, so
     * COMMAND_FAILED and PIN_WRONG are made through the constructor below.
     */
    PinError(PinErrorType type) {
        this(type, null, null);
    }

    /**
     * COMMAND_FAILED needs a command response and PIN_WRONG a tries count. Any other combination
     * is stored as given.
     */
    PinError(PinErrorType type, @Nullable ResponseCode commandResponse, @Nullable Integer numPinTriesLeft) {
        if (type == PinErrorType.COMMAND_FAILED && commandResponse == null)
            throw new IllegalArgumentException("Command response must be provided for command failed type");
        if (type == PinErrorType.PIN_WRONG && numPinTriesLeft == null)
            throw new IllegalArgumentException("Num PIN tries left must be provided for PIN wrong type");

        this.type = type;
        this.commandResponse = commandResponse;
        this.numPinTriesLeft = numPinTriesLeft;
    }

    /**
     * If the {@link PinError#type} is {@link PinErrorType#COMMAND_FAILED} then this is the response or {@code null}.
     */
    @Nullable
    public ResponseCode getCommandResponse() {
        return commandResponse;
    }

    /**
     * If the {@link PinError#type} is {@link PinErrorType#PIN_WRONG} then this is the number of times left to try for the key or {@code
     * null}.
     */
    @Nullable
    Integer getNumPinTriesLeft() {
        // Package-private here. Subclasses whose count must be readable outside the package
        // override it as public.
        return numPinTriesLeft;
    }

    /** The type of PIN error that occurred. */
    @NonNull
    public PinErrorType getType() { return type; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Uses getClass, so a PinActivateError never equals a PinChangeError even when all fields
        // match.
        if (o == null || getClass() != o.getClass()) return false;
        PinError that = (PinError)o;
        // The command response is compared by reference and the tries count by value.
        return type == that.type && commandResponse == that.commandResponse && Objects.equals(numPinTriesLeft, that.numPinTriesLeft);
    }

    @Override
    public int hashCode() {
        // Hashes the same fields equals compares, keeping equal errors at equal hashes.
        return Objects.hash(type, commandResponse, numPinTriesLeft);
    }

    @Override
    public String toString() {
        return "BleCliqKeyPinError{" + "type=" + type + ", commandResponse=" + commandResponse + ", numPinTriesLeft=" + numPinTriesLeft +
               '}';
    }

    /** Errors which can occur during a PIN operation. */
    public enum PinErrorType {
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
        /** The PIN must be changed. */
        PIN_CHANGE_NEEDED,
        /** The PIN entered was wrong. The number of PIN tries left is provided. */
        PIN_WRONG,
        /** An unknown error occurred. */
        UNKNOWN
    }
}
