package app.ble.scan;

/**
 * GATT status codes with a lookup by their numeric code.
 */
public enum GattStatus {
    /**
     * Codes must stay unique, because fromCode returns the first constant with a matching code.
     */
    GATT_SUCCESS(0),

    GATT_CONN_L2C_FAILURE(1), //general L2CAP failure
    GATT_CONN_TIMEOUT(8),

    // Connection terminated by peer user
    GATT_CONN_TERMINATE_PEER_USER(19),

    // Connection terminated by local host
    GATT_CONN_TERMINATE_LOCAL_HOST(22),

    GATT_CONN_FAIL_ESTABLISH(62), //failed to establish connection
    GATT_CONN_LMP_TIMEOUT(34), //link management protocol timeout
    GATT_CONN_CANCEL(256),


    GATT_ERROR(133),

    UNKNOWN(888);


    private final int code;


    GattStatus(int code) {
        this.code = code;
    }


    /**
     * Linear search. Unlisted codes map to UNKNOWN, and so does a real code of 888.
     */
    public static GattStatus fromCode(int code) {

        for ( GattStatus status : values() ) {
            if ( status.code == code ) {
                return status;
            }
        }

        return UNKNOWN;
    }
}
