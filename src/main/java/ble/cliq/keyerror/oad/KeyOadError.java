/*
 * Shared serializable base for OAD errors that holds one OadErrorType; subclasses add only their
 * own toString.
 */
package ble.cliq.keyerror.oad;

import java.io.Serializable;
import java.util.Objects;

public abstract class KeyOadError implements Serializable {
    private OadErrorType type;

    public OadErrorType getType() {
        return type;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // Comparing getClass keeps subclasses apart, so an InitOadError and a BleFwUpgradeError
        // with the same type are not equal.
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        KeyOadError that = (KeyOadError) obj;
        return (type == that.type);
    }


    @Override
    public int hashCode() {
        return Objects.hash(type);
    }


    public enum OadErrorType {
        BLE_DISCONNECTED,

        CHARACTERISTIC_NOT_READY,

        WRITE_HEADER_FAILED,

        ENABLE_NOTIFICATION_FAILED,

        STILL_BUSY,

        UNKNOWN,
    }
}
