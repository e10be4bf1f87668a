package app.ble.cliq.pairing;

import app.ble.cliq.peripheral.ConnectionState;

/**
 * Communicates events as they take place.
 */
interface PeripheralCallback {
    /** The peripheral is ready. */
    void onReady();

    /**
     * The connection state has changed.
     *
     * @param current the new state
     * @param previous the previous state
     */
    void onStateChanged(ConnectionState current, ConnectionState previous);

    /**
     * Reports a failed connection. The error's type is BLE_TIMEOUT or BROKEN_KEY.
     */
    void onError(ConnectionError connectionError);
}
