/*
 * Maps the BLE frame-type byte to named constants and back; fromByte returns EMPTY for any unknown
 * byte, so such frames count as neither commands nor responses.
 */
package com.assaabloy.stg.cliq.go.android.cliqapi.cliqdomain.ble;

enum BleMessageType {
    EMPTY((byte) 0x00),
    COMMAND((byte) 0x02),
    PROD_TEST((byte) 0x03),
    RESPONSE((byte) 0x04);

    private final byte code;

    BleMessageType(byte code) {
        this.code = code;
    }

    static BleMessageType fromByte(byte b) {
        for (BleMessageType value : BleMessageType.values()) {
            if (b == value.code) {
                return value;
            }
        }

        return EMPTY;
    }

    byte toByte() {
        return code;
    }
}
