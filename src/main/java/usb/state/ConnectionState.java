/*
 * Stages of a connection, from disconnected through identifying to connected and back.
 */
package usb.state;

public enum ConnectionState {
    DISCONNECTED,
    CONNECTING,
    IDENTIFYING,
    CONNECTED,
    DISCONNECTING,
}
