package app.ble.cliq.pairing;

import java.io.Serializable;
import java.util.Objects;

/**
 * Wraps one ConnectionErrorType. Equality and hash depend only on that type.
 */
public class ConnectionError implements Serializable {
    /** The type of connection error that occurred. */
    private final ConnectionErrorType type;

    /**
     * The type is not checked for null. Two errors with null types still compare equal.
     */
    public ConnectionError(ConnectionErrorType type) {
        this.type = type;
    }

    /** The type of connection error that occurred. */
    public ConnectionErrorType getType() {
        return type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || ConnectionError.class != o.getClass()) return false;
        ConnectionError that = (ConnectionError)o;
        return type == that.type;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type);
    }

    @Override
    public String toString() {
        return "BleCliqPdConnectionError{" + "type=" + type + '}';
    }

    /** Errors which can occur during a connection attempt. */
    public enum ConnectionErrorType {
        /** The Cliq key did not respond within the time limit. */
        BLE_TIMEOUT,
        /** The Cliq key is broken. */
        BROKEN_KEY
    }
}
