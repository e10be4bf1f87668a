package app.ble.cliq.error.pin;

import androidx.annotation.Nullable;

import app.chain.ble.ResponseCode;

/**
 * Contains details about what errors can occur when activating a Cliq key.
 */
@SuppressWarnings("WeakerAccess")
public class PinActivateError extends PinError {
    public PinActivateError(PinErrorType type) {
        super(type);
    }

    public PinActivateError(PinErrorType type, @Nullable ResponseCode commandResponse, @Nullable Integer numPinTriesLeft) {
        super(type, commandResponse, numPinTriesLeft);
    }

    /**
     * Overridden to widen the package-private base getter to public for callers outside this
     * package.
     */
    @Nullable
    @Override
    public Integer getNumPinTriesLeft() {
        return super.getNumPinTriesLeft();
    }

    @Override
    public String toString() {
        return "BleCliqKeyActivateError{" + "type=" + getType() + ", commandResponse=" + getCommandResponse() + ", numPinTriesLeft=" +
               getNumPinTriesLeft() + '}';
    }

    // Constructs an unknown error once when the class is loaded.
    static {
        // Runs the constructor checks for UNKNOWN at class load. The instance is not stored.
        new PinActivateError(PinErrorType.UNKNOWN);
    }
}
