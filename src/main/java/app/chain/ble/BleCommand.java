/*
 * Wraps a raw frame that must be of type COMMAND. The constructor rejects any other type, and
 * tryParse turns that rejection into null.
 */
package app.chain.ble;

import app.cache.notify.ByteString;

public class BleCommand extends CliqBleRawCommand {

    BleCommand(ByteString command) {
        super(command);
        if (super.getType() != MessageType.COMMAND) {
            throw new IllegalArgumentException("Raw command was not a command.");
        }
    }

    /**
     * Delegates building the bytes to CliqBleRawCommand.buildCommand; the result still has to pass
     * the type check in the constructor.
     */
    static ByteString createFrame(ActionType action, ByteString data) {
        return CliqBleRawCommand.buildCommand(action, data);
    }

    public static BleCommand tryParse(ByteString data) {
        try {
            return new BleCommand(data);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public String toString() {
        return "CliqBleCommand{" +
                "commandCode=" + getCommandCode() +
                ", data=" + getData() +
                '}';
    }
}
