/*
 * Maps numeric connection status codes to named constants, each of which stores one code.
 * parseCode scans the constants and returns the one with a matching code, or UNKNOWN when none
 * matches.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble;

/**
 * Status codes for various problems that could occur during BLE communication
 */
public enum ConnectionGattStatus implements GattStatus {
    GATT_CONN_UNKNOWN(Inner.GATT_CONN_UNKNOWN),
    GATT_CONN_L2C_FAILURE(Inner.GATT_CONN_L2C_FAILURE),
    GATT_CONN_TIMEOUT(Inner.HCI_ERR_CONNECTION_TOUT),
    GATT_CONN_TERMINATE_PEER_USER(Inner.HCI_ERR_PEER_USER),
    GATT_CONN_TERMINATE_LOCAL_HOST(Inner.HCI_ERR_CONN_CAUSE_LOCAL_HOST),
    GATT_CONN_FAIL_ESTABLISH(Inner.HCI_ERR_CONN_FAILED_ESTABLISHMENT),
    GATT_CONN_LMP_TIMEOUT(Inner.HCI_ERR_LMP_RESPONSE_TIMEOUT),
    GATT_CONN_CANCEL(Inner.L2CAP_CONN_CANCEL),
    GATT_ERROR(Inner.GATT_ERROR),
    UNKNOWN(Inner.UNKNOWN);

    /**
     * An alias for the constant with code 0, not a separate constant, so it is the same object as
     * GATT_CONN_UNKNOWN and parseCode(0) returns it.
     */
    public static final ConnectionGattStatus GATT_SUCCESS = GATT_CONN_UNKNOWN;

    private final int code;

    ConnectionGattStatus(int code) {
        this.code = code;
    }

    @Override
    public int getCode() {
        return code;
    }

    public static ConnectionGattStatus parseCode(int code) {
        for (ConnectionGattStatus s : values()) {
            if (s.code == code) {
                return s;
            }
        }
        // An unmatched code such as 7 falls back to UNKNOWN; 888 also maps to UNKNOWN because that
        // constant stores it.
        return UNKNOWN;
    }

    /**
     * Raw code values for the constants. They are all distinct, so parseCode's result does not
     * depend on the order of the scan.
     */
    private static final class Inner {
        static final int GATT_SUCCESS = 0;
        static final int GATT_CONN_UNKNOWN = GATT_SUCCESS;
        static final int GATT_CONN_L2C_FAILURE = 1;
        static final int HCI_ERR_CONNECTION_TOUT = 8;
        static final int HCI_ERR_PEER_USER = 19;
        static final int HCI_ERR_CONN_CAUSE_LOCAL_HOST = 22;
        static final int HCI_ERR_CONN_FAILED_ESTABLISHMENT = 62;
        static final int HCI_ERR_LMP_RESPONSE_TIMEOUT = 34;
        static final int L2CAP_CONN_CANCEL = 256;
        static final int GATT_ERROR = 133;
        static final int UNKNOWN = 888;
    }
}
