/*
 * Enumerates the one-byte status codes a CLIQ device returns, each with a description and a
 * category. The category is derived from the code's high hex digit when the constant is created.
 * CliqMessage reads byte 3 of a frame and maps it here through valueOf, then uses getCategoryName
 * and getDescription to describe the reply. Unknown codes map to UNSPECIFIED instead of failing.
 */
package com.assaabloy.stg.cliq.go.android.cliqapi.cliqdomain.cliq;

/**
 * The banner comments group codes by range, but the category comes from Category.fromCode. So
 * WRITE_ERR and MEM_CKS, listed under system errors at 0x40 and 0x41, are categorised NAK.
 */
public enum CliqAsicResponseType {

    ////////// Task status ///////////////////
    NOT_ASSIGNED		((byte)0x00, "This task is not assigned to a key (no task at this location in list)"),
    DOWNLOADED   		((byte)0x01, "This task is loaded in a key (not executed)"),
    ACTIVE  	 		((byte)0x02, "This task was executed, results are in AT"),
    UPLOADED			((byte)0x03, "This task was uploaded to host successfully (OK to delete from key)"),

    ////////////// ACK codes /////////////////
    IN_PROGRESS	  		((byte)0x10, "Command accepted, in progress (did not complete)"),
    EXECUTED   		((byte)0x11, "Command successfully executed"),
    NO_CHANGE			((byte)0x12, "Command did not change data in device (was already executed)"),
    STARTED             ((byte)0x13, "Used for open event of OPEN command"),
    COMPLETED           ((byte)0x14, "Used for close event of OPEN command"),
    IN_SEQUENCE         ((byte)0x15, "Used for sequence lock functionality, when key is in sequence, but not last one"),

    ////////////////// NAK codes ///////////////
    CMD_ERR		  		((byte)0x20, "Unknown command code (CMD)"),
    AUTH_ERR      		((byte)0x21, "Authentication failed (incorrect DES or SID)"),
    MAC_ERR		  		((byte)0x22, "Task MAC check failed"),
    KEY_NOT_AUTH 		((byte)0x23, "Key not authorized (failed LOAK, LOUK, LOAL check)"),
    NOT_IN_SCHED	  	((byte)0x24, "Attempted to use key outside the valid schedule"),
    BAD_F_CODE	  		((byte)0x25, "Unknown device code (F)"),
    WRONG_MODE          ((byte)0x26, "Command not valid for the current device mode"),
    NO_QUARTZ	  		((byte)0x27, "Quartz not present or not working"),
    TIME_NOT_SET        ((byte)0x28, "The device time is invalid"),
    NAT_FULL	  		((byte)0x29, "The audit trail is full (keys with linear NAT)"),
    PIN_DISABLED        ((byte)0x2A, "The wrong PIN was received too many times"),
    SEQUENCE_ERR        ((byte)0x2B, "Trial to use key in wrong cylinder of a route or a key in wrong sequence within a cylinder (warning)"),
    KEY_DISABLED        ((byte)0x2C, "Trial to use key in wrong cylinder of a route and/or key disabled due such use or interrupted remote programming session"),
    MISMATCH            ((byte)0x2D, "Settings of key and cylinder mismatch"),
    KEY_NOT_ACTIVATED   ((byte)0x2E, "The key is inactive"),
    CANNOT_ADD    		((byte)0x30, "Cannot perform for a key in the LOUK"),
    OUT_OF_MEM    		((byte)0x31, "Out of memory (list or buffer is full)"),
    INVALID_INDEX    	((byte)0x32, "Invalid list index (beyond end of list)"),
    MUST_RD 		 	((byte)0x33, "Must read results before deleting"),
    DATA_ERR		 	((byte)0x34, "Bad data in command"),
    DELETED_ITEM        ((byte)0x35, "Item was deleted"),
    NO_GSID             ((byte)0x36, "Group not in level 2 CK's data storage"),
    CRC_ERR             ((byte)0x37, "Wrong CRC16"),
    WRONG_PHASE         ((byte)0x38, "(in level 2 CK)"),

    ///////////////// System errors ///////////
    WRITE_ERR	  		((byte)0x40, "Error occurred while writing data"),
    MEM_CKS	           ((byte)0x41, "Memory corrupted or checksum is incorrect"),

    //////////////// BLE errors ///////////////
    NO_BLE_CONNECTION   ((byte)0x50, "No connection between key and app"),
    BLE_UPDATE_FAILED   ((byte)0x51, "Update failed, probably due to timeout"),

    //////////////// Communication /////////////
    NOT_PRESENT			((byte)0x80, "No CLIQ element present at this ADR"),
    RCV_NAR				((byte)0x81, "No answer received from slave"),
    RCV_TMO				((byte)0x82, "Time-out while receiving response"),
    RCV_KEY				((byte)0x83, "Unexpected character while waiting for key (response key 84H)"),
    RCV_ADR				((byte)0x84, "Incorrect address in response"),
    RCV_MRK				((byte)0x85, "Incorrect mark in response"),
    RCV_LEN				((byte)0x86, "Message length error in response"),
    RCV_CKS				((byte)0x87, "Checksum error in response"),
    SND_TMO				((byte)0x88, "Time-out while sending command"),
    SND_KEY				((byte)0x89, "Unexpected character while waiting for key (command key 82H)"),
    SND_LEN				((byte)0x8A, "Message length error in command"),
    SND_CKS				((byte)0x8B, "Checksum error in command"),

    BUSY				((byte)0x8C, "Another command is in progress (from PD only)"),
    NO_SYS_KEY			((byte)0x8D, "The system key is missing (from PD only)"),

    SND_TMO_2           ((byte)0x98, "Time-out while SW sending command to PD"),
    SND_KEY_2           ((byte)0x99, "Unexpected character while PD waiting for key (command key 82H)"),
    SND_LEN_2           ((byte)0x9A, "Message length error in command sent to PD"),
    SND_CKS_2           ((byte)0x9B, "Checksum error in command sent to PD"),

    ///////////////////////////////////////////
    UNSPECIFIED			((byte)0xFF, "Unspecified ack code")
    ;

    private final byte code;
	private final String description;
    private final Category category;

    CliqAsicResponseType(byte code, String description) {
		this.code = code;
		this.description = description;
        // Runs during enum class initialisation. A constant whose high hex digit is 6, 7 or A to E
        // would make fromCode throw here, and the whole enum would then fail to initialise.
        this.category = Category.fromCode(code);
	}

    /**
     * Compares with the signed byte, so pass a byte-widened value: a status byte 0x81 arrives as
     * -127 and matches RCV_NAR, while 129 falls through to UNSPECIFIED. This method never throws.
     */
    public static CliqAsicResponseType valueOf(int code) {
        for(CliqAsicResponseType type : values()) {
            if(type.code == code) {
                return type;
            }
        }
        // This also covers 0xFF passed as -1, since UNSPECIFIED holds that code. Every other
        // unmatched code is reported as UNSPECIFIED too, and the original value is lost.
        return UNSPECIFIED;
	}

	public byte getCode() {
		return code;
	}

    /**
     * True only for the 0x1x codes IN_PROGRESS through IN_SEQUENCE. IN_PROGRESS and NO_CHANGE
     * therefore count as acknowledgements even though neither is a plain success.
     */
    public boolean isAck() {
        return category == Category.ACK;
    }

	String getDescription() {
		return description;
	}

    /**
     * CliqMessage.getType uses this to prefix the description, e.g. "ACK" for EXECUTED.
     */
    String getCategoryName() {
        return category.name();
		}

    /**
     * A coarse grouping by the upper four bits of the status code.
     */
    enum Category {
        TASK_STATUS,
        ACK,
        NAK,
        BLE,
        COMMUNICATION_ERROR,
        UNSPECIFIED;

        public static Category fromCode(byte code) {
            // Chooses by the first character of a two-digit upper-case hex rendering rather than
            // by shifting bits; for example, 0x2D gives '2' and therefore NAK.
            final char firstHexDigit = firstHexDigit(code);
            switch (firstHexDigit) {
                case '0':
                    return TASK_STATUS;
                case '1':
                    return ACK;
                case '2':
                case '3':
                case '4':
                    return NAK;
                case '5':
                    return BLE;
                case '8':
                case '9':
                    return COMMUNICATION_ERROR;
                case 'F':
                    return UNSPECIFIED;
				// Digits 6, 7 and A to E have no category and throw
				// EnumConstantNotPresentException naming the code in hex.
				default:
                    throw new EnumConstantNotPresentException(Category.class, String.format("[category for 0x%02X]", code));
            }
        }

        private static char firstHexDigit(byte code) {
            // Formatting a Byte with %X renders a negative value as its unsigned value in the
            // byte's width, so (byte) 0x8C becomes "8C". A small value is zero-padded, so 0x05
            // becomes "05" and its first digit is '0'.
            final String hexString = String.format("%02X", code);
            return hexString.charAt(0);
        }
    }
}
