/*
 * Read-only view of a connection's status, identity and typed configuration data.
 */
package usb.state;

public interface ConnectionInfo<T extends ConnectionData> {
    boolean isConnected();

    T getConfig();

    T getFallbackConfig();

    String getSerialNumber();

    boolean isAttached();

    ConnectionState getState();
}
