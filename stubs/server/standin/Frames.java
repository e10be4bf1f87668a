package standin;

import java.io.ByteArrayOutputStream;
import java.util.HexFormat;

/**
 * Key frames as the app carries them between the remote-programming server and a key:
 * direction (0x82 command, 0x84 response), target, source, command or response code, payload
 * length, payload, and a checksum byte that makes the sum of all bytes a multiple of 256.
 */
final class Frames {

    static final int COMMAND = 0x82;
    static final int RESPONSE = 0x84;

    /** Address of the key as a target. */
    static final int KEY = 0x40;
    /** Address of the host as a source; the low five bits carry a sequence number. */
    static final int HOST = 0x80;

    // Command codes used by the stand-in.
    static final int WR_EXP_TIME = 0x41;
    static final int SET_SCHED = 0x42;
    static final int ADD_L = 0x52;
    static final int DEL_L = 0x53;

    // Response codes that mean the command took effect.
    static final int EXECUTED = 0x11;
    static final int NO_CHANGE = 0x12;

    private static final HexFormat HEX = HexFormat.of().withUpperCase();

    private Frames() {
    }

    static byte[] command(final int sequence, final int command, final byte[] payload) {
        if (payload.length > 255) {
            throw new IllegalArgumentException("Payload too long: " + payload.length);
        }
        final ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(COMMAND);
        frame.write(KEY);
        frame.write(HOST | (sequence & 0x1F));
        frame.write(command);
        frame.write(payload.length);
        frame.write(payload, 0, payload.length);
        int sum = 0;
        for (final byte b : frame.toByteArray()) {
            sum += b;
        }
        frame.write(-sum & 0xFF);
        return frame.toByteArray();
    }

    static String toHex(final byte[] frame) {
        return HEX.formatHex(frame);
    }

    /**
     * A key's answer, checked for direction, length and checksum.
     */
    static final class Response {
        final int code;
        final byte[] payload;

        private Response(final int code, final byte[] payload) {
            this.code = code;
            this.payload = payload;
        }

        static Response parse(final String hex) {
            final byte[] bytes;
            try {
                bytes = HexFormat.of().parseHex(hex.trim());
            } catch (IllegalArgumentException e) {
                throw new IllegalArgumentException("Not hex: " + hex);
            }
            if (bytes.length < 6) {
                throw new IllegalArgumentException("Frame too short: " + hex);
            }
            if ((bytes[0] & 0xFF) != RESPONSE) {
                throw new IllegalArgumentException("Not a response frame: " + hex);
            }
            final int length = bytes[4] & 0xFF;
            if (bytes.length != length + 6) {
                throw new IllegalArgumentException("Length byte does not fit the frame: " + hex);
            }
            int sum = 0;
            for (final byte b : bytes) {
                sum += b;
            }
            if (sum % 256 != 0) {
                throw new IllegalArgumentException("Bad checksum: " + hex);
            }
            final byte[] payload = new byte[length];
            System.arraycopy(bytes, 5, payload, 0, length);
            return new Response(bytes[3] & 0xFF, payload);
        }

        boolean tookEffect() {
            return code == EXECUTED || code == NO_CHANGE;
        }
    }
}
