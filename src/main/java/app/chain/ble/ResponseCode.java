/*
 * Lists the status codes a device can return and maps a received byte to its constant.
 * ResponseCategory groups codes by their upper hex digit: 0x0_ is TASK_STATUS, 0x1_ is ACK, 0x2_
 * to 0x4_ is NAK, 0x5_ is BLE, and 0x8_ and 0x9_ are COMMUNICATION_ERROR. UNKNOWN covers any byte
 * without a constant.
 */
package app.chain.ble;

import app.cache.notify.ByteUtils;

public enum ResponseCode {
    NOT_ASSIGNED(0, "This task is not assigned to a key (no task at this location in list)"),
    DOWNLOADED(1, "This task is loaded in a key (not executed)"),
    ACTIVE(2, "This task was executed, results are in AT"),
    UPLOADED(3, "This task was uploaded to host successfully (OK to delete from key)"),

    IN_PROGRESS(16, "Command accepted, in progress (did not complete)"),
    EXECUTED(17, "Command successfully executed"),
    NO_CHANGE(18, "Command did not change data in device (was already executed)"),
    STARTED(19, "Used for open event of OPEN command"),
    COMPLETED(20, "Used for close event of OPEN command"),
    IN_SEQUENCE(21, "Used for sequence lock functionality, when key is in sequence, but not last one"),

    CMD_ERR(32, "Unknown command code (CMD)"),
    AUTH_ERR(33, "Authentication failed (incorrect DES or SID)"),
    MAC_ERR(34, "Task MAC check failed"),
    KEY_NOT_AUTH(35, "Key not authorized (failed LOAK, LOUK, LOAL check)"),
    NOT_IN_SCHED(36, "Attempted to use key outside the valid schedule"),
    BAD_F_CODE(37, "Unknown device code (F)"),
    WRONG_MODE(38, "Command not valid for the current device mode"),
    NO_QUARTZ(39, "Quartz not present or not working"),
    TIME_NOT_SET(40, "The device time is invalid"),
    NAT_FULL(41, "The audit trail is full (keys with linear NAT)"),
    PIN_DISABLED(42, "The wrong PIN was received too many times"),
    SEQUENCE_ERR(43, "Trial to use key in wrong cylinder of a route or a key in wrong sequence within a cylinder (warning)"),
    KEY_DISABLED(44, "Trial to use key in wrong cylinder of a route and/or key disabled due such use or interrupted remote programming session"),
    MISMATCH(45, "Settings of key and cylinder mismatch"),
    KEY_NOT_ACTIVATED(46, "The key is inactive"),
    CANNOT_ADD(48, "Cannot perform for a key in the LOUK"),
    OUT_OF_MEM(49, "Out of memory (list or buffer is full)"),
    INVALID_INDEX(50, "Invalid list index (beyond end of list)"),
    MUST_RD(51, "Must read results before deleting"),
    DATA_ERR(52, "Bad data in command"),
    DELETED_ITEM(53, "Item was deleted"),
    NO_GSID(54, "Group not in level 2 CK's data storage"),
    CRC_ERR(55, "Wrong CRC16"),
    WRONG_PHASE(56, "(in level 2 CK)"),

    WRITE_ERR(64, "Error occurred while writing data"),
    MEM_CKS(65, "Memory corrupted or checksum is incorrect"),

    NO_BLE_CONNECTION(80, "No connection between key and app"),
    BLE_UPDATE_FAILED(81, "Update failed, probably due to timeout"),

    NOT_PRESENT(128, "No CLIQ element present at this ADR"),
    RCV_NAR(129, "No answer received from slave"),
    RCV_TMO(130, "Time-out while receiving response"),
    RCV_KEY(131, "Unexpected character while waiting for key (response key 84H)"),
    RCV_ADR(132, "Incorrect address in response"),
    RCV_MRK(133, "Incorrect mark in response"),
    RCV_LEN(134, "Message length error in response"),
    RCV_CKS(135, "Checksum error in response"),
    SND_TMO(136, "Time-out while sending command"),
    SND_KEY(137, "Unexpected character while waiting for key (command key 82H)"),
    SND_LEN(138, "Message length error in command"),
    SND_CKS(139, "Checksum error in command"),
    BUSY(140, "Another command is in progress (from PD only)"),
    NO_SYS_KEY(141, "The system key is missing (from PD only)"),
    SND_TMO_2(152, "Time-out while SW sending command to PD"),
    SND_KEY_2(153, "Unexpected character while PD waiting for key (command key 82H)"),
    SND_LEN_2(154, "Message length error in command sent to PD"),
    SND_CKS_2(155, "Checksum error in command sent to PD"),
    UNKNOWN(-1, "Unspecified ack code");


    /**
     * Reads the byte as unsigned so that codes from 128 up can match: the wire byte 0x82, which is
     * -126 signed, has to become 130 to find RCV_TMO. A value with no constant, such as 0x60,
     * gives UNKNOWN, whose -1 never equals an unsigned byte.
     */
    static ResponseCode fromCode(byte code) {
        int target = ByteUtils.toUnsignedInt(code);
        for (ResponseCode responseCode : values()) {
            if (responseCode.code == target) {
                return responseCode;
            }
        }

        return UNKNOWN;
    }

    static enum ResponseCategory {
        TASK_STATUS,
        ACK,
        NAK,
        BLE,
        COMMUNICATION_ERROR,
        UNKNOWN;

        /**
         * With a Byte argument, %02X prints the unsigned two-digit form, so (byte) 152 prints "98"
         * rather than a negative number. The first char is therefore the high hex digit.
         */
        private static char firstHexChar(byte value) {
            return String.format("%02X", value).charAt(0);
        }

        /**
         * Example: EXECUTED is 17 = 0x11, which gives '1' and ACK; NOT_PRESENT is 128 = 0x80,
         * which gives '8' and COMMUNICATION_ERROR. High digits 6, 7 and A–F have no category.
         */
        public static ResponseCategory categoryOf(byte targetCode) {
            switch (firstHexChar(targetCode)) {
                case '0': return TASK_STATUS;
                case '1': return ACK;
                case '2':
                case '3':
                case '4': return NAK;
                case '5': return BLE;
                case '8':
                case '9': return COMMUNICATION_ERROR;

                default:
                    throw new IllegalArgumentException(String.format("No category found for code 0x%02X.", targetCode));
            }
        }
    }

    private final int code;

    /**
     * The category is derived for every constant while the enum initializes. Adding a constant
     * whose code starts with 6, 7 or A–F therefore makes the whole enum fail to load. -1 is
     * handled apart because (byte) -1 formats as "FF", and categoryOf has no case for 'F'.
     */
    ResponseCode(int code, String description) {
        this.code = code;

        ResponseCategory category;
        if(code == -1) {
            category = ResponseCategory.UNKNOWN;
        } else {
            // categoryOf throws for codes without a category
            category = ResponseCategory.categoryOf((byte)code);
        }
    }

    /**
     * Returns the code rendered by ByteUtils.toHexString (for EXECUTED, its byte 0x11), or "?" for
     * UNKNOWN.
     */
    public String getDescription() {
        return this == UNKNOWN? "?" : ByteUtils.toHexString((byte) code);
    }
}
