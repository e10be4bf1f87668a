package app.ble.cliq.peripheral;

/**
 * The connection state of a Bluetooth™ peripheral device.
 */
public enum ConnectionState {
    /**
     * The peripheral is not connected.
     * */
    DISCONNECTED,
    /**
     * The phone is attempting to connect to the peripheral.
     * */
    CONNECTING,
    /**
     * The phone and the {@link Peripheral} are pairing.
     */
    PAIRING,
    /** The phone has connected to the {@link Peripheral} and is identifying it. */
    IDENTIFYING,
    /**
     * The phone and the {@link Peripheral} are fully connected.
     */
    CONNECTED,
    /** The phone is attempting to disconnect from the {@link Peripheral}. */
    DISCONNECTING
}
