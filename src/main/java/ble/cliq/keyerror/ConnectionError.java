/*
 * Serializable value object carrying one connection failure category. Equality and hashing depend
 * only on that category, and the nested enum lists the possible categories.
 */
package ble.cliq.keyerror;

import java.io.Serializable;
import java.util.Objects;

public class ConnectionError implements Serializable {
    private ConnectionErrorType type;

    public ConnectionErrorType getType() {
        return type;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (ConnectionError.class != obj.getClass())) {
            return false;
        }

        final ConnectionError other = (ConnectionError) obj;
        // Enum constants are singletons, so == compares them correctly, and two null types also
        // count as equal.
        return type == other.type;
    }


    @Override
    public int hashCode() {
        return Objects.hash(type);
    }


    @Override
    public String toString() {
        return "BleCliqKeyConnectionError{" +
                "type=" + type +
                '}';
    }


    public enum ConnectionErrorType {
        BLE_TIMEOUT,
        BROKEN_KEY,
        INVALID_BONDING,
    }
}
