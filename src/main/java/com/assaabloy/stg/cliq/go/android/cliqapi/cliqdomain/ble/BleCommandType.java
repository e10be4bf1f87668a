/*
 * Maps BLE command codes to named constants and back; fromByte scans all values and returns EMPTY
 * for any unknown byte, so an unrecognized command cannot be told apart from a real empty command.
 */
package com.assaabloy.stg.cliq.go.android.cliqapi.cliqdomain.ble;

enum BleCommandType {
    EMPTY((byte) 0x00),
    UNPAIR((byte) 0x02),
    ONLINE_OPEN((byte) 0x05),
    ACTIVATE((byte) 0x0A),
    ACTIVATE_AND_ONLINE_OPEN((byte) 0x0C),
    OPEN_LOCK((byte) 0x0D),
    PD_INDICATION((byte) 0x80);

    private final byte code;

    BleCommandType(byte code) {
        this.code = code;
    }

    static BleCommandType fromByte(byte b) {
        for (BleCommandType value : BleCommandType.values()) {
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
