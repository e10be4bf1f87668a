/*
 * One-byte codes that IndicatorCommand puts first in its data, one for each LED or the buzzer.
 */
package app.chain.ble;

enum IndicatorKind {
    NETWORK_CONNECTION_YELLOW((byte) 0x03),
    DOWNLOAD_YELLOW((byte) 0x04),
    MESSAGE_YELLOW((byte) 0x05),
    ERROR_RED((byte) 0x06),
    BUZZER((byte) 0x07);

    private final byte code;

    IndicatorKind(byte code) {
        this.code = code;
    }

    byte getCode() {
        return code;
    }
}
