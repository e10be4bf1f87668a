/*
 * Maps each BLE action to its one-byte code and back.
 */
package app.chain.ble;

public enum  ActionType {
    EMPTY((byte) 0x00),
    UNPAIR((byte) 0x02),
    ONLINE_OPEN((byte) 0x05),
    ACTIVATE((byte) 0x0A),
    ACTIVATE_AND_ONLINE_OPEN((byte) 0x0C),
    ABORT((byte) 0x11),
    OPEN_LOCK((byte) 0x0D),
    PD_INDICATION((byte) 0x80);

    /**
     * Compares bytes exactly in a linear scan. An unmatched code such as 0x03 throws
     * IllegalArgumentException with the message "No enum value found with code 0x03."
     */
    static ActionType fromCode(byte code) {
        for(ActionType action :values()) {
            if (action.code==code) {
                return action;
            }
        }
        throw new IllegalArgumentException(String.format("No enum value found with code 0x%02X.", code));
    }

    final byte code;

    ActionType(byte code) {
        this.code = code;
    }

    public byte getCode() {
        return code;
    }
}
