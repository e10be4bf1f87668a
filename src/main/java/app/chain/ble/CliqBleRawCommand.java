/*
 * Parses and builds length-prefixed frames laid out as message type, total length and action code,
 * followed for replies by a response code and then data. The constructor checks a received frame
 * and splits it into typed fields, while buildCommand writes outgoing bytes in the same layout
 * with the type fixed to COMMAND. Equality and hashing use the parsed fields rather than the raw
 * bytes.
 */
package app.chain.ble;

import app.cache.notify.ByteString;
import app.cache.notify.ByteUtils;
import java.io.Serializable;
import java.util.Objects;

class CliqBleRawCommand implements Serializable {
    private final MessageType type;
    private final ActionType commandCode;
    private final ResponseCode responseCode;
    private final ByteString data;
    private final ByteString bytes;

    CliqBleRawCommand(final ByteString bytes) {
        // Three bytes are the smallest frame holding type, length and action code, and the length
        // check below needs byte 1 to exist.
        if (bytes.size() < 3) {
            throw new IllegalArgumentException(String.format("Num bytes in command (%d) was less than expected (min %d)", bytes.size(), 3));
        }

        this.bytes = bytes;

        type = MessageType.fromCode(bytes.getByte(0));
        // The declared length counts the whole frame, header included, so a 3-byte header with 2
        // data bytes must carry 5 here; any mismatch is rejected.
        final int expectedSize = ByteUtils.toUnsignedInt(bytes.getByte(1));

        if (bytes.size() != expectedSize) {
            throw new IllegalArgumentException(String.format("Num bytes in command (%d) differs from expected length (%d)", bytes.size(), expectedSize));
        }

        this.commandCode = ActionType.fromCode(bytes.getByte(2));

        // Only replies carry a response code at offset 3, so their data starts at 4; for every
        // other type responseCode stays null and data starts at 3.
        if (type == MessageType.REPLY) {
            if (bytes.size() < 4) {
                throw new IllegalArgumentException(String.format("Num bytes in command (%d) was less than expected (min %d)", bytes.size(), 4));
            }

            this.responseCode = ResponseCode.fromCode(bytes.getByte(3));
            data = bytes.slice(4, expectedSize);
        } else {
            this.responseCode = null;
            data = bytes.slice(3, expectedSize);
        }
    }

    static ByteString buildCommand(final ActionType actionType, final ByteString payload) {
        // A 2-byte payload gives a 5-byte array whose byte 1 holds 5, matching the length rule the
        // constructor checks.
        int bytesNeeded = 3 + payload.size();

        final byte[] array = new byte[bytesNeeded];
        array[0] = MessageType.COMMAND.getCode();
        array[1] = (byte)bytesNeeded;
        array[2] = actionType.getCode();

        ByteString.copyInto(payload, 0, array, 3, payload.size());

        return new ByteString(array);
    }

    MessageType getType() {
        return type;
    }

    public ActionType getCommandCode() {
        return commandCode;
    }

    public ByteString getData() {
        return data;
    }

    ResponseCode getResponseCode() {
        return responseCode;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }

        final CliqBleRawCommand cmd = (CliqBleRawCommand) obj;
        return (this.type == cmd.type &&
                this.commandCode == cmd.commandCode &&
                this.responseCode == cmd.responseCode &&
                this.data.equals(cmd.data));
    }

    public ByteString getBytes() {
        return bytes;
    }

    @Override
    public int hashCode() {
        // Combines the same four fields equals compares; Objects.hashCode maps the null response
        // code of non-reply frames to 0.
        int result = 31 * this.type.hashCode() + this.commandCode.hashCode();
        result = 31 * result + Objects.hashCode(this.responseCode);
        result = 31 * result + this.data.hashCode();

        return result;
    }

    @Override
    public String toString() {
        return "CliqBleRawCommand{" +
                "msgType=" + type +
                ", commandCode=" + commandCode +
                ", responseCode=" + responseCode +
                ", data=" + data +
                '}';
    }
}
