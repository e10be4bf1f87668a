/*
 * Keep-alive message parsed from EMPTY-command frames; the prebuilt outgoing frame is shared and
 * handed out only as copies, so callers cannot change it.
 */
package com.assaabloy.stg.cliq.go.android.cliqapi.cliqdomain.ble;

import java.util.Arrays;

import org.apache.commons.lang3.Validate;

public class KeepAliveBleMessage extends BleMessage {
    private static final byte[] COMMAND_BYTES = createCommandBytes(BleCommandType.EMPTY);

    KeepAliveBleMessage(byte[] bytes) throws InvalidFormatException {
        super(bytes);

        Validate.isTrue(commandType == BleCommandType.EMPTY);
    }

    public static byte[] getCommandBytes() {
        return Arrays.copyOf(COMMAND_BYTES, COMMAND_BYTES.length);
    }
}
