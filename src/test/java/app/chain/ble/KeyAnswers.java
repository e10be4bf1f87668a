package app.chain.ble;

import app.cache.notify.ByteString;

/**
 * Answers as a key gives them to a command frame, built with the frame classes: addressed back to
 * the command's source, from its target.
 */
public final class KeyAnswers {

    private KeyAnswers() {
    }

    public static ResponseFrame executed(CommandFrame command) {
        final ByteString bytes = command.getBytes();
        return ResponseFrame.parseResponse(RawFrame.buildFrame(MessageDirection.RESPONSE, bytes.getByte(2),
                bytes.getByte(1), (byte) 0x11, ByteString.EMPTY));
    }
}
