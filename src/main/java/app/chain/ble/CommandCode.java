/*
 * Lists the command codes a device understands, pairs each constant with its numeric code, and
 * converts between a received byte and a constant. fromCode reads a signed byte from the wire as
 * unsigned before matching. toByte narrows the code back to one byte for an outgoing frame.
 * UNKNOWN, with code -1, stands for any byte that has no constant, and it cannot be sent.
 */
package app.chain.ble;

import app.cache.notify.ByteUtils;

public enum CommandCode {
    NO_CMD(0x00, "Null command for communication check"),
    REQ_PRES(0x01, "Request for presence (physical master to slave): exchange PID, device mode and time/time offset"),
    WHO_IS_HERE(0x02, "Ask PD what ports have elements connected"),

    REQ_VER(0x04, "Request version information"),
    REQ_DIAG(0x05, "Request diagnostic information"),

    RD_PD_OPT(0x06, "Read Programming Device options"),
    WR_PD_OPT(0x07, "Write Programming Device options"),

    REQ_RN(0x08, "Request random number for authentication(step 1)"),
    REQ_RN_2(0x09, "Exchange random #s (step 1a, PD and powered slave use only)"),
    AUTH(0x0A, "Authenticate master device (step 2), use RN2 = 0 for single authentication"),
    AUTH_2(0x0B, "Authenticate slave device (step 2a, PD and powered slave use only)"),

    SET_LINE_MODE(0x0C, "Write Line communication mode"),

    RD_HW_DATA(0x0D, "Read hardware data"),
    RD_FW_DATA(0x0E, "Read firmware data"),

    CHECK_VER_IMG(0x0F, "Check Version and Image type"),

    PROG_SK(0x12, "Program a system key with host system codes (Kswid, Ksys, Kdes-c, PUK)"),

    DLD_RQP(0x14, "Firmware downloader: Request presence"),
    DLD_RQV(0x15, "Firmware downloader: Request version"),

    DLD_PG(0x16, "Firmware downloader: Write flash page (PD: Download Programming Device external memory)"),
    DLD_VFY(0x17, "Firmware downloader: Verify checksum and switch to new firmware (PD: Verify Programming Device external memory)"),

    PROG_AA_MODE(0x18, "Activate AA protected mode"),
    WR_AA_OPT(0x19, "Write factory options"),
    WR_SER_NR(0x1A, "Write serial number"),
    PROG_F_CODE(0x1B, "Program element function code"),

    WR_HW_DATA(0x1D, "Write hardware data"),
    WR_FW_DATA(0x1E, "Write firmware data"),

    DLD_OFFS(0x1F, "Sets an offset for dldPg in downloader"),

    PROG_DC_MODE(0x20, "Activate distrib/cust protected mode, program the distrib/cust codes (e(DES), MKS, new P-mode)"),
    PROG_ID(0x21, "Program the device identity (GR-UID, eKdes(SID))"),

    PROG_LOAK(0x22, "Direct load of a key in the LOAK"),
    PROG_LOUK(0x23, "Direct load of a key in the LOAK"),

    PROG_KRM(0x26, "Program Krm to the user key"),
    SET_LO_GR(0x27, "Program the elements logical group"),
    RD_LO_GR(0x28, "Reads the elements logical group"),
    PROG_KFW(0x29, "Sets the FW Key in the flash memory"),
    PROG_KAES(0x2A, "Preloads the KAES on the element"),
    RD_MARKING(0x2B, "Read the marking of the element"),

    PROG_F_MODE(0x30, "Activate functional mode (write Kdes)"),

    RD_TIME(0x32, "Read date/time, offset from base time"),
    WR_TIME(0x33, "Write date/time, offset from base time"),

    RD_DST(0x34, "Read the daylight savings time setting (start, stop)"),
    WR_DST(0x35, "Write the daylight savings time setting (start, stop)"),

    RD_N_AUDIT(0x37, "Read normal audit trail (specify block = 0 for audit data, block = n for optional task data), use 0 in LOT"),
    RD_F_AUDIT(0x38, "Read foreign audit trail, use 0 in LOT"),
    RD_OPT(0x39, "Read all options (customer and factory)"),
    WR_OPT(0x3A, "Write customer options"),
    RD_LIST_SIZE(0x3B, "Read the maximum list size and current number of list entries"),
    WR_LIST_SIZE(0x3C, "Write the maximum list size information (all lists must be empty except Master C-key info)"),

    ALLOW_AUDIT(0x3D, "Allow Audit Trail"),

    RD_SYS_LOG(0x3E, "Read system log"),
    CLR_SYS_LOG(0x3F, "Clear system log"),

    RD_EXP_TIME(0x40, "Read activation and expiration date/time from a key"),
    WR_EXP_TIME(0x41, "Write activation and expiration date/time to a key (use 0 to disable one or both limits)"),
    SET_SCHED(0x42, "Set operational schedule in a key (set all bytes to 0 to turn off schedule checking)"),

    RD_TASK(0x43, "Read task status (specify block = 0 for status, block = n for optional task data)"),
    DEL_TASK(0x45, "Delete a task (command only valid when audit trail is empty, delete all when mark = 0)"),
    EXEC_TASK(0x47, "Execute a task (specify task mark, 0 = search for next task that matches device ID)"),
    WR_TASK_RES(0x48, "Write the task result and optional task data to the key LOT (if mark = 0 write result to the last task returned by ExecTask)"),
    NEW_TASK(0x49, "Find an empty space for a new task"),
    WR_TASK_2(0x4A, "Write a target and task to the LOT at the location indicated"),

    RD_SCHED(0x4B, "Read operational schedule"),

    PROG_K_CONNECT(0x4C, "Program kConnect"),
    REQ_K_CONNECT(0x4D, "Request kConnect"),

    RD_KEY_STATUS(0x4E, "Read key status"),

    SET_ACTIVATION(0x4F, "Set activation"),

    RD_USER_ID(0x50, "Read the user assignment (0 = no assignment)"),
    WR_USER_ID(0x51, "Write the user assignment"),

    ADD_L(0x52, "Add a lock to the LOAL "),
    DEL_L(0x53, "Delete a lock from the LOAL (0 = all)"),
    RD_LOAL(0x54, "Read LOAL"),

    AUTH_PIN(0x60, "Authenticate the software using the user PIN"),
    AUTH_PUK(0x61, "Authenticate the software using the PUK code"),
    SET_PIN(0x62, "Set the user PIN for the system key"),
    RD_KSYS(0x63, "Read Ksys (using Ka1, R1 from auth)"),
    SET_CONNECT_PIN(0x64, "Set PIN code connected to CLIQ Connect"),

    SET_SYSLOG(0x70, "Set system log level"),
    SET_FW_TO_SK(0x71, "Sets FW to SK flag and offset address"),

    OPEN(0x80, "Open, close or shut down the lock"),
    ADD_AK(0x82, "Add a key or group to the LOAK "),
    DEL_AK(0x83, "Delete a key or group from the LOAK (0 = all)"),
    RD_LOAK(0x84, "Read LOAK (ID and option only), use 0 in LOT"),
    ADD_UK(0x85, "Add a key or group to the unauthorized list (LOUK)"),
    DEL_UK(0x86, "Delete a key or group from the LOUK (0 = all)"),
    RD_LOUK(0x87, "Read LOUK, use 0 in LOT"),
    AUTH_OPEN(0x88, "Authenticate and open lock"),

    WR_L_1_KG(0x90, "Write the L1 key group to a system key"),

    LIMIT_READ_NORMAL_AUDITTRAIL(0xA0, "Limit read normal audit trail"),
    WR_OFFLINE_DATA_BLOCK(0xA1, "Write offline data block"),
    CLOSE_SESSION(0xA2, "Close session"),
    OPEN_SESSION(0xA3, "Open session"),
    CLOSE_OFFLINE_SESSION(0xA4, "Close offline session"),
    OPEN_OFFLINE_SESSION(0xA5, "Open offline session"),
    LOCK_TASK_LIST(0xA6, "Lock the task list"),
    UNLOCK_TASK_LIST(0xA7, "Unlock the task list"),
    VERIFY_ACCESS(0xA8, "Verify access"),

    WIPE_ID(0xC0, "Public (mode 0-1) Secured (mode 2-4"),
    DES_1(0xC1, "Perform single-DES calculation (with 56-bit key)"),
    DES_3(0xC2, "Perform triple-DES calculation (with 112-bit key)"),
    READ(0xC3, "Read element memory"),
    WRITE(0xC4, "Write element memory"),
    D_WIPE_ID(0xC5, ""),
    PROD_TEST(0xC7, "Production testing"),

    /**
     * Listed out of numeric order; fromCode scans every constant, so the position does not affect
     * lookup.
     */
    WRITE_TASK(0x44, ""),
    BLE_SESSION(0xB0,""),
    REQ_PD_LED_SPEED(0xF2,""),

    /**
     * -1 lies outside 0–255, so fromCode never matches it directly and only returns it as the
     * fallback. toByte refuses it because (byte) -1 would put 0xFF on the wire.
     */
    UNKNOWN(-1, "");

    /**
     * Kept as an int rather than a byte so that codes from 0x80 up, such as OPEN, stay positive
     * and can equal the unsigned values fromCode compares against.
     */
    final int code;

    CommandCode(int code, String description) {

        this.code = code;

    }

    /**
     * Scans values() in declaration order, so a repeated code would always resolve to the earlier
     * constant. Example: the wire byte 0x80 is -128 as a signed byte and has to come out of
     * toUnsignedInt as 128 to match OPEN; compared raw, it would fall through to UNKNOWN. A byte
     * that no constant uses, such as 0x03, returns UNKNOWN rather than throwing.
     */
    static CommandCode fromCode(byte code) {
        int target = ByteUtils.toUnsignedInt(code);
        for (CommandCode commandCode : values()) {
            if (commandCode.code == target) {
                return commandCode;
            }
        }

        return UNKNOWN;
    }

    /**
     * The cast keeps the low eight bits, so READ's 0xC3 becomes (byte) -61 on the wire, and
     * fromCode maps that back to READ. UNKNOWN is rejected with UnsupportedOperationException.
     * CommandFrame.createFrame calls this method, so building a frame for UNKNOWN fails the same
     * way.
     */
    byte toByte() {
        if (this != UNKNOWN) {
            return (byte) code;
        } else {
            throw new UnsupportedOperationException("Cannot convert unknown command to byte.");
        }
    }
}
