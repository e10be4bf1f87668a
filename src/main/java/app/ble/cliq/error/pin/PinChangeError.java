/*
 * Reports a failed PIN change as a PinError subtype with its own toString label and a public
 * getter for PIN tries left; the base constructor checks that each type carries its required
 * detail.
 */
package app.ble.cliq.error.pin;

import androidx.annotation.Nullable;

import app.chain.ble.ResponseCode;

public class PinChangeError extends PinError {
    public PinChangeError(PinErrorType type) {
        super(type);
    }

    /**
     * Through the base constructor, COMMAND_FAILED with a null response or PIN_WRONG with null
     * tries left throws IllegalArgumentException.
     */
    public PinChangeError(PinErrorType type, @Nullable ResponseCode commandResponse, @Nullable Integer numPinTriesLeft) {
        super(type, commandResponse, numPinTriesLeft);
    }

    /**
     * Makes the package-private base getter public.
     */
    @Nullable
    @Override
    public Integer getNumPinTriesLeft() {
        return super.getNumPinTriesLeft();
    }

    @Override
    public String toString() {
        return "BleCliqKeyChangePinError{" + "type=" + getType() + ", commandResponse=" + getCommandResponse() + ", numPinTriesLeft=" +
               getNumPinTriesLeft() + '}';
    }

    // Constructs an unknown error once when the class is loaded.
    static {
        new PinChangeError(PinErrorType.UNKNOWN);
    }
}
