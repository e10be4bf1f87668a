/*
 * Reports a failed PIN deactivation as a PinError subtype; unlike the other PIN errors it keeps
 * the tries-left getter package-private and leaves that count out of its toString.
 */
package app.ble.cliq.error.pin;

import androidx.annotation.Nullable;

import app.chain.ble.ResponseCode;

public class PinDeactivateError extends PinError {
    public PinDeactivateError(PinErrorType type) {
        super(type);
    }

    public PinDeactivateError(PinErrorType type, @Nullable ResponseCode commandResponse, @Nullable Integer numPinTriesLeft) {
        super(type, commandResponse, numPinTriesLeft);
    }

    @Override
    public String toString() {
        return "BleCliqKeyDeactivateError{" + "type=" + getType() + ", commandResponse=" + getCommandResponse() + '}';
    }

    // Constructs an unknown error once when the class is loaded.
    static {
        new PinDeactivateError(PinErrorType.UNKNOWN);
    }
}
