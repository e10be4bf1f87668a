package app.ble;

/**
 * Status codes of GATT read, write, descriptor, MTU and RSSI operations, with a lookup by their
 * numeric code.
 */
public enum GattResult {
    GATT_SUCCESS(0),
    GATT_INVALID_HANDLE(1),
    GATT_INSUF_AUTHENTICATION(5),
    GATT_INSUF_ENCRYPTION(15),

    UNKNOWN(-1);

    private final int code;

    GattResult(int code) {
        this.code = code;
    }

    /**
     * Unlisted codes map to UNKNOWN.
     */
    public static GattResult fromCode(int code) {
        for (GattResult result : values()) {
            if (result.code == code) {
                return result;
            }
        }
        return UNKNOWN;
    }
}
