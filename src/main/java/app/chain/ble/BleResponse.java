/*
 * Wraps a raw frame that must be of type REPLY and rejects other types in the constructor;
 * tryParse returns null instead of throwing.
 */
package app.chain.ble;

import app.cache.notify.ByteString;
import java.util.Objects;

public class BleResponse extends CliqBleRawCommand {

    BleResponse(ByteString command) {
        super(command);
        if (super.getType() != MessageType.REPLY) {
            throw new IllegalArgumentException("Raw command was not a reply.");
        }
    }

    public static BleResponse tryParse(ByteString data) {
        try {
            return new BleResponse(data);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }


    /**
     * Narrows the inherited getter so it never returns null: a null code throws
     * NullPointerException here. toString below fails the same way, because it calls this method.
     */
    @Override
    public ResponseCode getResponseCode(){
        return Objects.requireNonNull(super.getResponseCode());
    }

    @Override
    public String toString() {
        return "CliqBleResponse{" +
                "commandCode=" + getCommandCode() +
                ", responseCode=" + getResponseCode() +
                ", data=" + getData() +
                '}';
    }
}
