/*
 * Holds a frame whose direction is RESPONSE and offers readers over its payload by index: single
 * bytes, unsigned bytes, ASCII strings, integers and bit tests. parseResponse returns null for
 * frames with another direction.
 */
package app.chain.ble;

import app.cache.notify.ByteString;
import app.cache.notify.ByteUtils;
import java.nio.charset.StandardCharsets;

public class ResponseFrame extends RawFrame{

    ResponseFrame(ByteString command) {
        super(command);
        if (super.getType() != MessageDirection.RESPONSE) {
            throw new IllegalArgumentException("Raw command was not a response.");
        }
    }

    public static ResponseFrame parseResponse(ByteString responseData) {
        try {
            return new ResponseFrame(responseData);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    @Override
    public ResponseCode getResponse() {
        return super.getResponse();
    }

    byte byteAt(int idx) {
        return payload.getByte(idx);
    }

    String readString(int begin, int length) {
        return new String(slice(begin, length).toByteArray(), StandardCharsets.US_ASCII);
    }

    int readUnsigned(int idx) {
        return ByteUtils.toUnsignedInt(byteAt(idx));
    }

    /**
     * Converts a length to an end index, so slice(2, 3) asks the payload for the range from 2 to
     * 5.
     */
    ByteString slice(int begin, int length) {
        return payload.slice(begin, begin + length);
    }

    int readInt(int begin, int length) {
        return ByteUtils.toInt(slice(begin, length).toByteArray());
    }

    /**
     * byteAt's value is sign-extended to int before masking, so only the low eight bits of mask
     * test the payload byte. For example, byte 0x06 with mask 0x04 gives true.
     */
    boolean hasBits(int target, int mask) {
        return (byteAt(target) & mask) != 0;
    }
}
