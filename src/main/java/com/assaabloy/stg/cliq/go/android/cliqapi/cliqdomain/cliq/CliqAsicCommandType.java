/*
 * Maps each CLIQ ASIC command to its one-byte wire code and a human-readable description. Other
 * classes write the code byte into a message or compare it with one. For example, CliqMessage
 * compares the SET_SCHED and CLOSE_SESSION codes with byte 3 to decide whether a command travels
 * without a MAC. Lookup from a raw code goes through the int overload of valueOf, which scans
 * every constant and throws when none matches.
 */
package com.assaabloy.stg.cliq.go.android.cliqapi.cliqdomain.cliq;

import java.util.Locale;

/**
 * Constants need not be declared in code order, as WRITE_TASK, BLE_SESSION and REQ_PD_LED_SPEED
 * show. Lookup scans all of them, so declaration order only affects ordinal() and the order of
 * values(). The codes are distinct, so a code identifies at most one constant. Keep them distinct
 * when adding entries, because valueOf returns the first match.
 */
enum CliqAsicCommandType {
    NO_CMD			((byte)0x00, "Null command for communication check"),
    REQ_PRES      	((byte)0x01, "Request for presence (physical master to slave): exchange PID, device mode and time/time offset"),
    WHO_IS_HERE		((byte)0x02, "Ask PD what ports have elements connected"),
    REQ_VER			((byte)0x04, "Request version information"),
    REQ_DIAG		((byte)0x05, "Request diagnostic information"),
    RD_PD_OPT		((byte)0x06, "Read Programming Device options"),
    WR_PD_OPT		((byte)0x07, "Write Programming Device options"),
    REQ_RN			((byte)0x08, "Request random number for authentication(step 1)"),
    REQ_RN_2		((byte)0x09, "Exchange random #s (step 1a, PD and powered slave use only)"),
    AUTH			((byte)0x0A, "Authenticate master device (step 2), use RN2 = 0 for single authentication"),
    AUTH_2			((byte)0x0B, "Authenticate slave device (step 2a, PD and powered slave use only)"),
    SET_LINE_MODE	((byte)0x0C, "Write Line communication mode"),
    RD_HW_DATA		((byte)0x0D, "Read hardware data"),
    RD_FW_DATA		((byte)0x0E, "Read firmware data"),
    CHECK_VER_IMG	((byte)0x0F, "Check Version and Image type"),
    PROG_SK			((byte)0x12, "Program a system key with host system codes (Kswid, Ksys, Kdes-c, PUK)"),
    DLD_RQP			((byte)0x14, "Firmware downloader: Request presence"),
    DLD_RQV			((byte)0x15, "Firmware downloader: Request version"),
    DLD_PG			((byte)0x16, "Firmware downloader: Write flash page (PD: Download Programming Device external memory)"),
    DLD_VFY			((byte)0x17, "Firmware downloader: Verify checksum and switch to new firmware (PD: Verify Programming Device external memory)"),
    PROG_AA_MODE	((byte)0x18, "Activate AA protected mode"),
    WR_AA_OPT		((byte)0x19, "Write factory options"),
    WR_SER_NR		((byte)0x1A, "Write serial number"),
    PROG_F_CODE		((byte)0x1B, "Program element function code"),
    WR_HW_DATA		((byte)0x1D, "Write hardware data"),
    WR_FW_DATA		((byte)0x1E, "Write firmware data"),
    DLD_OFFS		((byte)0x1F, "Sets an offset for dldPg in downloader"),
    PROG_DC_MODE	((byte)0x20, "Activate distrib/cust protected mode, program the distrib/cust codes (e(DES), MKS, new P-mode)"),
    PROG_ID			((byte)0x21, "Program the device identity (GR-UID, eKdes(SID))"),
    PROG_LOAK		((byte)0x22, "Direct load of a key in the LOAK"),
    PROG_LOUK		((byte)0x23, "Direct load of a key in the LOAK"),
    PROG_KRM		((byte)0x26, "Program Krm to the user key"),
    SET_LO_GR		((byte)0x27, "Program the elements logical group"),
    RD_LO_GR		((byte)0x28, "Reads the elements logical group"),
    PROG_KFW		((byte)0x29, "Sets the FW Key in the flash memory"),
    PROG_KAES		((byte)0x2A, "Preloads the KAES on the element"),
    PROG_F_MODE		((byte)0x30, "Activate functional mode (write Kdes)"),
    RD_TIME			((byte)0x32, "Read date/time, offset from base time"),
    WR_TIME			((byte)0x33, "Write date/time, offset from base time"),
    RD_DST			((byte)0x34, "Read the daylight savings time setting (start, stop)"),
    WR_DST			((byte)0x35, "Write the daylight savings time setting (start, stop)"),
    RD_N_AUDIT		((byte)0x37, "Read normal audit trail (specify block = 0 for audit data, block = n for optional task data), use 0 in LOT"),
    RD_F_AUDIT		((byte)0x38, "Read foreign audit trail, use 0 in LOT"),
    RD_OPT			((byte)0x39, "Read all options (customer and factory)"),
    WR_OPT			((byte)0x3A, "Write customer options"),
    RD_LIST_SIZE	((byte)0x3B, "Read the maximum list size and current number of list entries"),
    WR_LIST_SIZE	((byte)0x3C, "Write the maximum list size information (all lists must be empty except Master C-key info)"),
    ALLOW_AUDIT		((byte)0x3D, "Allow Audit Trail"),
    RD_SYS_LOG		((byte)0x3E, "Read system log"),
    CLR_SYS_LOG		((byte)0x3F, "Clear system log"),
    RD_EXP_TIME		((byte)0x40, "Read activation and expiration date/time from a key"),
    WR_EXP_TIME		((byte)0x41, "Write activation and expiration date/time to a key (use 0 to disable one or both limits)"),
    SET_SCHED		((byte)0x42, "Set operational schedule in a key (set all bytes to 0 to turn off schedule checking)"),
    RD_TASK			((byte)0x43, "Read task status (specify block = 0 for status, block = n for optional task data)"),
    DEL_TASK		((byte)0x45, "Delete a task (command only valid when audit trail is empty, delete all when mark = 0)"),
    EXEC_TASK		((byte)0x47, "Execute a task (specify task mark, 0 = search for next task that matches device ID)"),
    WR_TASK_RES		((byte)0x48, "Write the task result and optional task data to the key LOT (if mark = 0 write result to the last task returned by ExecTask)"),
    NEW_TASK		((byte)0x49, "Find an empty space for a new task"),
    WR_TASK_2		((byte)0x4A, "Write a target and task to the LOT at the location indicated"),
    RD_SCHED		((byte)0x4B, "Read operational schedule"),
    REQ_K_CONNECT	((byte)0x4D, "Request kConnect"),
    RD_KEY_STATUS	((byte)0x4E, "Read key status"),
    SET_ACTIVATION	((byte)0x4F, "Set activation"),
    RD_USER_ID		((byte)0x50, "Read the user assignment (0 = no assignment)"),
    WR_USER_ID		((byte)0x51, "Write the user assignment"),
    ADD_L			((byte)0x52, "Add a lock to the LOAL "),
    DEL_L			((byte)0x53, "Delete a lock from the LOAL (0 = all)"),
    RD_LOAL			((byte)0x54, "Read LOAL"),
    AUTH_PIN		((byte)0x60, "Authenticate the software using the user PIN"),
    AUTH_PUK		((byte)0x61, "Authenticate the software using the PUK code"),
    SET_PIN			((byte)0x62, "Set the user PIN for the system key"),
    RD_KSYS			((byte)0x63, "Read Ksys (using Ka1, R1 from auth)"),
    SET_CONNECT_PIN	((byte)0x64, "Set PIN code connected to CLIQ Connect"),
    SET_SYSLOG		((byte)0x70, "Set system log level"),
    SET_FW_TO_SK	((byte)0x71, "Sets FW to SK flag and offset address"),
    /**
     * Codes at or above 0x80, such as this one or DES_1, are stored as negative Java bytes because
     * of the (byte) cast; (byte)0x80 holds -128.
     */
    OPEN			((byte)0x80, "Open, close or shut down the lock"),
    ADD_AK			((byte)0x82, "Add a key or group to the LOAK "),
    DEL_AK			((byte)0x83, "Delete a key or group from the LOAK (0 = all)"),
    RD_LOAK			((byte)0x84, "Read LOAK (ID and option only), use 0 in LOT"),
    ADD_UK			((byte)0x85, "Add a key or group to the unauthorized list (LOUK)"),
    DEL_UK			((byte)0x86, "Delete a key or group from the LOUK (0 = all)"),
    RD_LOUK			((byte)0x87, "Read LOUK, use 0 in LOT"),
    AUTH_OPEN		((byte)0x88, "Authenticate and open lock"),
    WR_L_1_KG		((byte)0x90, "Write the L1 key group to a system key"),
    LIMIT_READ_NORMAL_AUDITTRAIL	((byte)0xA0, "Limit read normal audit trail"),
    WR_OFFLINE_DATA_BLOCK			((byte)0xA1, "Write offline data block"),
    CLOSE_SESSION           ((byte)0xA2, "Close session"),
    OPEN_SESSION              ((byte)0xA3, "Open session"),
    CLOSE_OFFLINE_SESSION ((byte)0xA4, "Close offline session"),
    OPEN_OFFLINE_SESSION   ((byte)0xA5, "Open offline session"),
    LOCK_TASK_LIST ((byte)0xA6, "Lock the task list"),
    UNLOCK_TASK_LIST ((byte)0xA7, "Unlock the task list"),
    VERIFY_ACCESS ((byte)0xA8, "Verify access"),
    WIPE_ID			((byte)0xC0, "Public (mode 0-1) Secured (mode 2-4"),
    DES_1           ((byte)0xC1, "Perform single-DES calculation (with 56-bit key)"),
    DES_3			((byte)0xC2, "Perform triple-DES calculation (with 112-bit key)"),
    READ			((byte)0xC3, "Read element memory"),
    WRITE			((byte)0xC4, "Write element memory"),
    /**
     * This constant and the last three carry an empty description.
     */
    D_WIPE_ID           ((byte)0xC5, ""),
    PROD_TEST		((byte)0xC7, "Production testing"),
    WRITE_TASK      ((byte)0x44, ""),
    BLE_SESSION		((byte)0xB0, ""),
    REQ_PD_LED_SPEED((byte)0xF2, "");

    /**
     * Holds the signed byte value, so any comparison with an int sees the sign-extended number.
     */
    final byte code;
    /**
     * Free text for people; lookup by code ignores it.
     */
    final String description;

    CliqAsicCommandType(byte code, String description) {
        this.code = code;
		this.description = description;
    }

    /**
     * Returns the raw signed byte, ready to write into a message or to compare with a byte read
     * from one.
     */
    public byte getCode() {
        return code;
    }

    /**
     * Overloads the compiler-generated valueOf(String) with a lookup by numeric code. The int
     * argument is compared with the sign-extended byte, so a value widened from a byte matches but
     * its unsigned form does not. For example, valueOf((byte) 0x80), that is -128, returns OPEN,
     * whereas valueOf(0x80), that is 128, finds nothing and throws.
     */
    public static CliqAsicCommandType valueOf(int code) {
        // A linear scan over the array that values() returns anew on each call; the list is small,
        // so the cost stays low.
        for (final CliqAsicCommandType value : values()) {
            if(value.code == code){
                return value;
            }
        }
        // Unlike CliqAsicResponseType.valueOf, which falls back to UNSPECIFIED, an unknown code
        // here is an error. The message prints the code in decimal with Locale.ROOT, e.g.
        // "[code=128]" for the failed lookup above.
        throw new EnumConstantNotPresentException(CliqAsicCommandType.class,
                String.format(Locale.ROOT, "[code=%d]", code));
    }
}
