package app.ble.cliq.error.pin;

/**
 * Does not override getNumPinTriesLeft, so that value stays package-private for this type.
 */
public class PinDeactivateError extends PinError {
    public PinDeactivateError(PinErrorType type) {
        super(type);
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
