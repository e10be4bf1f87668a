/*
 * Maps the first byte of a RawFrame to a command or response direction, and back to a byte when
 * RawFrame builds a frame; fromCode scans the values and throws IllegalArgumentException for any
 * other byte, such as 0x83.
 */
package app.chain.ble;

enum MessageDirection {
    COMMAND((byte)0x82), RESPONSE((byte)0x84);

    private final byte code;

    MessageDirection(final byte code) {
        this.code = code;
    }

    static MessageDirection fromCode(final byte code) {
        for (final MessageDirection value : MessageDirection.values()) {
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
