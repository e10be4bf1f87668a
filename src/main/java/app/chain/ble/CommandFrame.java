/*
 * Holds a frame whose direction is COMMAND and rejects other directions on construction; tryParse
 * returns null for them instead.
 */
package app.chain.ble;

import app.cache.notify.ByteString;

public class CommandFrame  extends RawFrame{

    CommandFrame(ByteString command) {
        super(command);
        if (super.getType() != MessageDirection.COMMAND) {
            throw new IllegalArgumentException("Raw command was not a command.");
        }
    }


    /**
     * Fixes the direction to COMMAND and converts the code to its byte, which throws
     * UnsupportedOperationException for CommandCode.UNKNOWN.
     */
    static ByteString createFrame(byte myId, byte otherId, CommandCode commandCode, ByteString data) {
        return buildFrame(MessageDirection.COMMAND, myId, otherId, commandCode.toByte(), data);
    }

    public static CommandFrame tryParse(ByteString data) {
        try {
            return new CommandFrame(data);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

}
