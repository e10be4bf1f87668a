package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble;

/**
 * Status codes that GATT operations (reads, writes, service discovery) report. The codes are the
 * Android Bluetooth stack's GATT status values.
 */
public enum GeneralGattStatus implements GattStatus {
    GATT_SUCCESS(Inner.GATT_SUCCESS),
    GATT_INVALID_PDU(Inner.GATT_INVALID_PDU),
    GATT_PREPARE_Q_FULL(Inner.GATT_PREPARE_Q_FULL),
    GATT_NOT_FOUND(Inner.GATT_NOT_FOUND),
    GATT_ERROR(Inner.GATT_ERROR),
    GATT_CMD_STARTED(Inner.GATT_CMD_STARTED),
    UNKNOWN(Inner.UNKNOWN);

    private final int code;

    GeneralGattStatus(int code) {
        this.code = code;
    }

    @Override
    public int getCode() {
        return code;
    }

    /**
     * Any code not listed returns UNKNOWN.
     */
    public static GeneralGattStatus parseCode(int code) {
        for (GeneralGattStatus s : values()) {
            if (s.code == code) {
                return s;
            }
        }
        return UNKNOWN;
    }

    /**
     * Raw status codes. Each enum constant above takes one of these.
     */
    private static final class Inner {
        static final int GATT_SUCCESS = 0;
        static final int GATT_INVALID_PDU = 0x04;
        static final int GATT_PREPARE_Q_FULL = 0x09;
        static final int GATT_NOT_FOUND = 0x0a;
        static final int GATT_ERROR = 0x85;
        static final int GATT_CMD_STARTED = 0x86;
        static final int UNKNOWN = 888;
    }
}
