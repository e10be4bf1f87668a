/*
 * Reads an executed request-presence response into a CliqIdentity built from five fixed-offset
 * fields: a byte at 0, a 15-character padded name at 1, a function code at 16 and two-byte values
 * at 17 and 19. create returns null for any other response code.
 */
package app.chain.ble;

import app.key.CliqIdentity;
import app.key.FunctionCode;
import app.key.PaddedMksName;
import app.platform.log.Logger;

public final class RequestPresenceParser {
    private final Logger logger = new Logger(this, "ReqPresParser");
    private final ResponseFrame reader;

    private int getSequence() {
        return reader.readUnsigned(0);
    }

    private RequestPresenceParser(final ResponseFrame reader) {
        this.reader = reader;
    }

    private FunctionCode getAddress() {
        return FunctionCode.fromCode(reader.byteAt(16));
    }

    private int getDuration() {
        return reader.readInt(17, 2);
    }

    public static RequestPresenceParser create(final ResponseFrame reader) {
        if (reader.getResponse() == ResponseCode.EXECUTED) {
            return new RequestPresenceParser(reader);
        } else {
            return null;
        }
    }

    private PaddedMksName getDeviceId() {
        return PaddedMksName.ofPadded(reader.readString(1, 15));
    }

    private int getCount() {
        return reader.readInt(19,2);
    }

    public CliqIdentity parse(){
        // If any field fails to decode, or CliqIdentity rejects it with IllegalArgumentException,
        // the error is logged and null returned, so callers must check.
        try {
            return new CliqIdentity(
                    getSequence(),
                    getDeviceId(),
                    getAddress(),
                    getDuration(),
                    getCount()
            );
        } catch (final IllegalArgumentException e) {
            logger.error("Unable to read CLIQ identity.", e);
            return null;
        }
    }
}
