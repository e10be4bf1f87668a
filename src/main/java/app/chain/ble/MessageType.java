/*
 * Maps the first byte of a CliqBleRawCommand to its message type, where REPLY is the type that
 * makes the parser read a response code; fromCode throws IllegalArgumentException for any byte
 * outside the four codes, such as 0x01.
 */
package app.chain.ble;

enum MessageType {
    EMPTY((byte)0x00),
    COMMAND((byte)0x02),
    PRODUCTION_TEST((byte)0x03),
    REPLY((byte)0x04);

    private final byte code;

    MessageType(final byte code) {
        this.code = code;
    }

    static MessageType fromCode(final byte code) {
        for (final MessageType value : MessageType.values()) {
            if (value.code == code) {
                return value;
            }
        }

        throw new IllegalArgumentException(String.format("No enum value found with code 0x%02X.", code));
    }

    byte getCode() {
        return code;
    }
}
