/*
 * Builds a command frame and a response frame, parses each back, then checks that a changed last
 * byte, a truncated frame or a command-direction frame all parse to null.
 */
package app.chain.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import app.cache.notify.ByteString;
import org.junit.Test;

/** Command frames built by CommandFactory parse back; a bad checksum or length is refused. */
public class FrameTest {

    @Test
    public void commandFrameParsesBackAndBadChecksumIsRefused() {
        CommandFrame frame = new CommandFactory().readKeyStatus();
        byte[] bytes = frame.getBytes().toByteArray();
        assertEquals((byte) 0x82, bytes[0]);
        assertEquals((byte) 0x4E, bytes[3]);
        assertEquals(frame, CommandFrame.tryParse(new ByteString(bytes)));

        // Java byte arithmetic wraps 0xFF to 0x00, so this changes the frame whatever its last
        // byte holds.
        bytes[bytes.length - 1]++;
        assertNull(CommandFrame.tryParse(new ByteString(bytes)));
    }

    @Test
    public void responseFrameChecksLengthAndDirection() {
        ByteString response = RawFrame.buildFrame(MessageDirection.RESPONSE, (byte) 0x80, (byte) 0x40,
                (byte) 17, new ByteString((byte) 1, (byte) 2));
        ResponseFrame parsed = ResponseFrame.parseResponse(response);
        assertNotNull(parsed);
        assertEquals(ResponseCode.EXECUTED, parsed.getResponse());
        assertEquals(2, parsed.readUnsigned(1));

        // slice(0, size - 1) drops only the final byte, and that alone must make parsing fail.
        assertNull(ResponseFrame.parseResponse(response.slice(0, response.size() - 1)));
        // a command is no response
        assertNull(ResponseFrame.parseResponse(new CommandFactory().readMarking().getBytes()));
    }
}
