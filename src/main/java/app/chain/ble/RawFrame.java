/*
 * Parses and builds checksummed frames laid out as direction, target, source, a command or
 * response code, a payload length, the payload and one trailing checksum byte. The constructor
 * checks the length and checksum of received bytes and exposes the payload, while buildFrame
 * writes the same layout through encodeFrame and appends the byte computeChecksum derives.
 * Equality and hashing use the parsed fields, not the raw bytes.
 */
package app.chain.ble;

import app.cache.notify.ByteString;
import app.cache.notify.ByteUtils;
import java.io.Serializable;

/**
 * Wraps a byte string and examines it as a command.
 * Checksums are validated on reading and added on writing.
 */
class RawFrame implements Serializable {
    private final MessageDirection type;
    private final byte target;
    private final byte source;
    private final CommandCode command;
    private final ResponseCode response;
    private final ByteString frameBytes;
    final ByteString payload;

    RawFrame(final ByteString bytes) {
        // Six bytes is a frame with an empty payload: five header bytes plus the checksum.
        if (bytes.size() < 6) {
            throw new IllegalArgumentException(String.format("Num bytes in command (%d) was less than expected (min %d)", bytes.size(), 6));
        }

        this.frameBytes = bytes;

        type = MessageDirection.fromCode(bytes.getByte(0));
        target = bytes.getByte(1);
        source = bytes.getByte(2);
        // Byte 3 is read as a CommandCode only for COMMAND frames and as a ResponseCode only for
        // RESPONSE frames; the other field stays null, and an unknown direction has already thrown
        // in fromCode.
        command = (type == MessageDirection.COMMAND) ? CommandCode.fromCode(bytes.getByte(3)) : null;
        response = (type == MessageDirection.RESPONSE) ? ResponseCode.fromCode(bytes.getByte(3)) : null;
        final int payloadSize = ByteUtils.toUnsignedInt(bytes.getByte(4));

        // The length byte excludes header and checksum, so a 3-byte payload needs a 9-byte frame.
        final int expectedEnd = payloadSize + 6;

        if (bytes.size() != expectedEnd) {
            throw new IllegalArgumentException(String.format("Num bytes in command (%d) differs from expected length (%d)", bytes.size(), expectedEnd));
        }

        payload = bytes.slice(5, 5 + payloadSize);
        verifyChecksum(bytes);
    }

    /**
     * Sums every byte of the frame, checksum included, as signed values; the frame passes only
     * when the sum is a multiple of 256, which appending computeChecksum's byte brings about.
     */
    private static void verifyChecksum(final ByteString input) {
        int sum = 0;
        for (final Byte theByte : input) {
            sum += theByte;
        }
        if (sum % 256 != 0) {
            throw new IllegalArgumentException("Checksum was incorrect.");
        }
    }

    private static byte computeChecksum(final ByteString input) {
        int sum = 0;
        for (final Byte theByte : input) {
            sum += theByte;
        }
        // Negating the signed sum and keeping its low 8 bits makes the total wrap to zero: header
        // bytes 0x82, 0x01, 0x02, 0x10, 0x00 sum to -107 because 0x82 is -126, so the checksum is
        // 107, or 0x6B.
        final int checkSum = 0 - sum;
        return (byte) checkSum;
    }

    static ByteString buildFrame(final MessageDirection direction,
                                 final byte target,
                                 final byte source,
                                 final byte commandCode,
                                 final ByteString payload) {

        final ByteString frameWithoutCheckSum = encodeFrame(direction, target, source, commandCode, payload);
        final byte checkSum = computeChecksum(frameWithoutCheckSum);

        return frameWithoutCheckSum.plus(checkSum);
    }

    private static ByteString encodeFrame(final MessageDirection direction,
                                          final byte target,
                                          final byte source,
                                          final byte commandCode,
                                          final ByteString payload) {
        final int payloadLength = payload.size();
        final int bytesNeeded = 5 + payloadLength; // frame without checksum

        final byte[] frame = new byte[bytesNeeded];
        frame[0] = direction.getCode();
        frame[1] = target;
        frame[2] = source;
        frame[3] = commandCode;
        frame[4] = (byte)payloadLength;

        ByteString.copyInto(payload, 0, frame, 5, payload.size());

        return new ByteString(frame);
    }

    MessageDirection getType() {
        return type;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }

        final RawFrame cmd = (RawFrame) obj;
        return (this.target == cmd.target &&
                this.source == cmd.source &&
                this.type == cmd.type &&
                this.command == cmd.command &&
                this.response == cmd.response &&
                this.payload.equals(cmd.payload));
    }

    ResponseCode getResponse() {
        return response;
    }

    public ByteString getBytes() {
        return frameBytes;
    }

    @Override
    public int hashCode() {
        // Target and source enter as signed byte values; null command or response codes contribute
        // 0, matching equals, which counts two nulls as equal.
        int result = 31*this.type.hashCode() + target;
        result = 31*result + source;
        result = 31*result + (this.command == null ? 0 : this.command.hashCode());
        result = 31*result + (this.response == null ? 0 : this.response.hashCode());
        result = 31 * result + this.payload.hashCode();

        return result;
    }

    @Override
    public String toString() {
        return getBytes().toHexString();
    }
}
