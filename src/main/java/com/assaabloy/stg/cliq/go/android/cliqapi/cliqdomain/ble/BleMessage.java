/*
 * Base type for BLE messages exchanged with the PD. The constructor splits raw bytes into a header
 * (message type, declared length, command, plus a result code for responses) and copies the rest
 * as payload. parseBytes picks the subclass from the command byte, and createCommandBytes builds
 * outgoing command frames in the same layout. The response predicates return false for
 * non-responses, while getResponse throws instead.
 */
package com.assaabloy.stg.cliq.go.android.cliqapi.cliqdomain.ble;

import com.assaabloy.stg.cliq.go.android.cliqapi.cliqdomain.cliq.CliqAsicResponseType;

import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Message abstraction of bluetooth communication to PD.
 */
public abstract class BleMessage {

    /**
     * Byte offsets of the header fields: type, total length, command, and for responses a result
     * code; the two header lengths follow from them as 3 and 4 bytes.
     */
    private static final int MESSAGE_TYPE_POS = 0;
    private static final int LENGTH_POS = 1;
    private static final int COMMAND_POS = 2;
    private static final int RESPONSE_POS = 3;

    static final int NORMAL_HEADER_LENGTH = COMMAND_POS + 1;
    static final int RESPONSE_HEADER_LENGTH = RESPONSE_POS + 1;

    protected final byte[] data;
    final BleCommandType commandType;
    private final BleMessageType messageType;
    private final int length;
    private final CliqAsicResponseType responseType;

    BleMessage(byte[] bytes) throws InvalidFormatException {
        validateFormat(bytes.length >= NORMAL_HEADER_LENGTH, String.format(Locale.ROOT, "BLE message must at least be %d bytes.", NORMAL_HEADER_LENGTH));

        messageType = BleMessageType.fromByte(bytes[MESSAGE_TYPE_POS]);
        // The length byte counts the whole frame, header included, and must equal the array
        // length, so frames with trailing or missing bytes are rejected.
        length = bytes[LENGTH_POS];
        validateFormat(length == bytes.length, String.format(Locale.ROOT, "BLE message length is incorrect (actual: %d expected: %d).", bytes.length, length));
        commandType = BleCommandType.fromByte(bytes[COMMAND_POS]);

        if (messageType == BleMessageType.RESPONSE) {
            // A response needs a fourth header byte; for example a 3-byte response frame passes
            // the length check above but fails here.
            validateFormat(bytes.length >= RESPONSE_HEADER_LENGTH, String.format(Locale.ROOT, "BLE response must at least be %d bytes.", RESPONSE_HEADER_LENGTH));

            responseType = CliqAsicResponseType.valueOf(bytes[RESPONSE_POS]);
            // Copies the payload from the end of the header up to length, so the stored array is
            // independent of the caller's buffer; a frame of exactly header size yields an empty
            // payload.
            data = Arrays.copyOfRange(bytes, RESPONSE_HEADER_LENGTH, length);
        } else {
            responseType = CliqAsicResponseType.UNSPECIFIED;
            data = Arrays.copyOfRange(bytes, NORMAL_HEADER_LENGTH, length);
        }
    }

    /**
     * For example EMPTY with no data gives {0x02, 0x03, 0x00}: COMMAND type, total length 3, then
     * the command code. Any data is appended after the 3-byte header, and the length byte counts
     * header plus data.
     */
    static byte[] createCommandBytes(BleCommandType commandType, byte... data) {
        final byte[] bytes = new byte[NORMAL_HEADER_LENGTH + data.length];
        bytes[MESSAGE_TYPE_POS] = BleMessageType.COMMAND.toByte();
        bytes[LENGTH_POS] = (byte) bytes.length;
        bytes[COMMAND_POS] = commandType.toByte();
        if (data.length > 0) {
            System.arraycopy(data, 0, bytes, NORMAL_HEADER_LENGTH, data.length);
        }
        return bytes;
    }

    public static BleMessage parseBytes(byte[] bytes) throws InvalidFormatException {
        validateFormat(bytes != null, "BLE message cannot be parsed from null.");
        // Checked here as well as in the constructor because the command byte is read before any
        // subclass is built.
        validateFormat(bytes.length >= NORMAL_HEADER_LENGTH, String.format(Locale.ROOT, "BLE message must at least be %d bytes", NORMAL_HEADER_LENGTH));

        final BleCommandType commandType = BleCommandType.fromByte(bytes[COMMAND_POS]);
        final BleMessage result;

        // Only EMPTY and PD_INDICATION frames can be parsed; since unknown command bytes map to
        // EMPTY, they become keep-alive messages rather than reaching the default branch.
        switch (commandType) {
            case EMPTY:
                result = new KeepAliveBleMessage(bytes);
                break;
            case PD_INDICATION:
                result = new PdIndicationBleMessage(bytes);
                break;
            default:
                throw new InvalidFormatException(String.format("Trying to parse unknown command %s.", commandType));
        }

        return result;
    }

    public boolean isResponseSuccess() {
        return messageType == BleMessageType.RESPONSE && responseType == CliqAsicResponseType.EXECUTED;
    }

    public boolean isResponseUpdateFailed() {
        return messageType == BleMessageType.RESPONSE && responseType == CliqAsicResponseType.BLE_UPDATE_FAILED;
    }

    public boolean isResponseNoAccess() {
        return messageType == BleMessageType.RESPONSE && (responseType == CliqAsicResponseType.KEY_NOT_AUTH || responseType == CliqAsicResponseType.NOT_IN_SCHED);
    }

    public boolean isResponseKeyNotActivated() {
        return messageType == BleMessageType.RESPONSE && responseType == CliqAsicResponseType.KEY_NOT_ACTIVATED;
    }

    public boolean isCommand() {
        return messageType == BleMessageType.COMMAND;
    }

    public boolean isResponse() {
        return messageType == BleMessageType.RESPONSE;
    }

    public CliqAsicResponseType getResponse() {
        validateIsResponse();

        return responseType;
    }

    public boolean isResponseNotPresent() {
        return isResponse() && responseType == CliqAsicResponseType.NOT_PRESENT;
    }

    private void validateIsResponse() {
        if (!isResponse()) {
            throw new UnsupportedOperationException("Message is not a response.");
        }
    }

    private static void validateFormat(boolean condition, String message) throws InvalidFormatException {
        if (!condition) {
            throw new InvalidFormatException(message);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final BleMessage that = (BleMessage) o;
        final EqualsBuilder equalsBuilder = new EqualsBuilder()
                .append(length, that.length)
                .append(messageType, that.messageType)
                .append(commandType, that.commandType);

        // The response code takes part in equality only for responses; for other message types it
        // is always UNSPECIFIED anyway.
        if (messageType == BleMessageType.RESPONSE) {
            equalsBuilder.append(responseType, that.responseType);
        }

        return equalsBuilder
                .append(data, that.data)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Leaves out responseType, so messages that are equal still get equal hash codes; two
        // responses with the same bytes but different codes simply collide.
        return new HashCodeBuilder(17, 37)
                .append(messageType)
                .append(length)
                .append(commandType)
                .append(data)
                .toHashCode();
    }

    @Override
    public String toString() {
        final ToStringBuilder toStringBuilder = new ToStringBuilder(this)
                .append("messageType", messageType)
                .append("length", length)
                .append("commandType", commandType);

        if (messageType == BleMessageType.RESPONSE) {
            toStringBuilder
                    .append("responseType", responseType);
        }

        return toStringBuilder
                .append("data", data)
                .toString();
    }

    public static class InvalidFormatException extends Exception {

        private static final long serialVersionUID = 3438040269832775348L;

        InvalidFormatException(String message) {
            super(message);
        }
    }
}
