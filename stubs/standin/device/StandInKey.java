package standin.device;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a device (test only): a lock-system key sitting in a programming device, one of the
 * stand-in server's keys by its lock-system identity (stubs/server/seed.json: AA code, MKS name,
 * gr, uid; function code TK, as the app reads keys from the administration server). It takes the
 * command frames a programming device relays (0x82 | target | source | cmd | len | payload | chk)
 * and gives the answer frame (0x84 | source | target | code | len | payload | chk, the checksum
 * making the sum of all bytes a multiple of 256). It answers the identification commands
 * (RD_MARKING, REQ_PRES, REQ_VER, REQ_DIAG, RD_KEY_STATUS) with EXECUTED and its identity, and
 * every other command, such as the remote-programming server's, with EXECUTED, or with the code
 * given to {@link #refuseWith(int)}. Transport-neutral: any programming device hands it frames.
 */
public final class StandInKey {

    static final int COMMAND = 0x82;
    static final int RESPONSE = 0x84;

    static final int REQ_PRES = 0x01;
    static final int REQ_VER = 0x04;
    static final int REQ_DIAG = 0x05;
    static final int RD_MARKING = 0x2B;
    static final int RD_KEY_STATUS = 0x4E;

    public static final int EXECUTED = 0x11;
    public static final int CMD_ERR = 0x20;

    /** Function code of a key as the app reads it from the administration server (TK). */
    private static final int FUNCTION_CODE = 0x43;
    /** Raw battery value 0..16; 16 reads as full. */
    private static final int BATTERY = 16;

    private final int aaCode;
    private final String mksName;
    private final int gr;
    private final int uid;
    private final String marking;
    private final List<byte[]> programmed = new ArrayList<>();
    private int refusal = EXECUTED;

    public StandInKey(final int aaCode, final String mksName, final int gr, final int uid, final String marking) {
        this.aaCode = aaCode;
        this.mksName = mksName;
        this.gr = gr;
        this.uid = uid;
        this.marking = marking;
    }

    /** From now on every command other than identification is answered with this response code. */
    public synchronized void refuseWith(final int responseCode) {
        refusal = responseCode;
    }

    /** The command frames other than identification that reached this key, in order. */
    public synchronized List<byte[]> programmingFrames() {
        return new ArrayList<>(programmed);
    }

    /**
     * The answer frame to a command frame; a frame that is no well-formed command is answered with
     * CMD_ERR.
     */
    public synchronized byte[] answer(final byte[] frame) {
        if (!isCommand(frame)) {
            return response(0x80, 0x40, CMD_ERR, new byte[0]);
        }
        final int target = frame[1] & 0xFF;
        final int source = frame[2] & 0xFF;
        switch (frame[3] & 0xFF) {
            case RD_MARKING:
                return response(source, target, EXECUTED, ascii(marking, 10));
            case REQ_PRES:
                return response(source, target, EXECUTED, identity(21, 0));
            case REQ_VER:
            case REQ_DIAG:
                final byte[] version = new byte[15];
                version[4] = 0;     // minor
                version[5] = 1;     // major
                version[14] = BATTERY;
                return response(source, target, EXECUTED, version);
            case RD_KEY_STATUS:
                final byte[] status = identity(47, 20);
                final long days = System.currentTimeMillis() / 86_400_000L + 1 - 10_957L;
                final int minutes = (int) (System.currentTimeMillis() / 60_000L % 1440);
                status[0] = (byte) days;
                status[1] = (byte) (days >> 8);
                status[2] = (byte) minutes;
                status[3] = (byte) (minutes >> 8);
                status[42] = 1;
                status[46] = BATTERY;
                return response(source, target, EXECUTED, status);
            default:
                programmed.add(frame.clone());
                return response(source, target, refusal, new byte[0]);
        }
    }

    /** The identity (AA code, padded MKS name, function code, gr, uid) at offset in a payload. */
    private byte[] identity(final int length, final int offset) {
        final byte[] payload = new byte[length];
        payload[offset] = (byte) aaCode;
        System.arraycopy(ascii(mksName, 15), 0, payload, offset + 1, 15);
        payload[offset + 16] = (byte) FUNCTION_CODE;
        payload[offset + 17] = (byte) gr;
        payload[offset + 18] = (byte) (gr >> 8);
        payload[offset + 19] = (byte) uid;
        payload[offset + 20] = (byte) (uid >> 8);
        return payload;
    }

    private static byte[] ascii(final String text, final int length) {
        return String.format("%-" + length + "s", text).substring(0, length).getBytes(StandardCharsets.US_ASCII);
    }

    static boolean isCommand(final byte[] frame) {
        return frame.length >= 6 && (frame[0] & 0xFF) == COMMAND && frame.length == (frame[4] & 0xFF) + 6
                && sum(frame, frame.length) % 256 == 0;
    }

    /** A well-formed answer frame: direction, target, source, code, length, payload, checksum. */
    static byte[] response(final int target, final int source, final int code, final byte[] payload) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(RESPONSE);
        out.write(target);
        out.write(source);
        out.write(code);
        out.write(payload.length);
        out.write(payload, 0, payload.length);
        final byte[] body = out.toByteArray();
        out.write(-sum(body, body.length) & 0xFF);
        return out.toByteArray();
    }

    private static int sum(final byte[] bytes, final int length) {
        int sum = 0;
        for (int i = 0; i < length; i++) {
            sum += bytes[i] & 0xFF;
        }
        return sum;
    }
}
