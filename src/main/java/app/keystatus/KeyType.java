/*
 * Enumerates the key kinds a status entry reports, each with a one-letter code.
 */
package app.keystatus;

enum KeyType {
    BLE_KEY("K"),
    BLE_PD("P"),
    USB_PD("U"),
    OTHER("X");

    private final String code;

    private KeyType(String code) {
        this.code = code;
    }

    String getCode() {
        return code;
    }
}
