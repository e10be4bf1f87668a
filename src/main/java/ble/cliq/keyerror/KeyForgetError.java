/*
 * Serializable value describing a failed key-forget attempt, as a category plus the ResponseCode
 * returned by the command. equals, hashCode and toString all cover both fields, so two errors
 * match only when the category and the response both match.
 */
package ble.cliq.keyerror;

import app.chain.ble.ResponseCode;

import java.io.Serializable;
import java.util.Objects;

public class KeyForgetError implements Serializable {
    private KeyForgetErrorType type;

    private ResponseCode commandResponse;

    public ResponseCode getCommandResponse() {
        return commandResponse;
    }

    public KeyForgetErrorType getType() {
        return type;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (KeyForgetError.class != obj.getClass())) {
            return false;
        }

        KeyForgetError that = (KeyForgetError) obj;
        // Both fields must match, compared by reference, with null matching null; hashCode hashes
        // the same pair.
        return ((type == that.type) && (commandResponse == that.commandResponse));
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, commandResponse);
    }


    @Override
    public String toString() {
        return "BleCliqKeyForgetError{" +
                "type=" + type +
                ", commandResponse=" + commandResponse +
                '}';
    }


    public enum KeyForgetErrorType {
        BLE_TIMEOUT,
        COMMAND_FAILED,
    }
}
