package app.key;

/**
 * All possible function-codes for a CLIQ key or lock.
 */
public enum FunctionCode {
    /**
     * Codes of 0x80 and above are stored as negative bytes (0xA1 becomes -95). Callers must pass
     * the raw byte, not an unsigned int.
     */
    RESERVED_1((byte) (0x00)),
    SK((byte) (0x20)),
    AAK((byte) (0x21)),
    DK((byte) (0x22)),
    LEVEL_3_CK((byte) (0x23)),
    LEVEL_2_CK((byte) (0x24)),
    LEVEL_1_CK((byte) (0x25)),
    WALL_PD((byte) (0x26)),
    MOBILE_PD((byte) (0x27)),
    AAK_2((byte) (0x31)),
    WALL_PD_2((byte) (0x36)),
    MOBILE_PD_2((byte) (0x37)),
    K((byte) (0x40)),
    NK((byte) (0x41)),
    IK((byte) (0x42)),
    TK((byte) (0x43)),
    CONSTRUCTION_LOCK((byte) (0x61)),
    INDUSTRIAL_LOCK((byte) (0x62)),
    CONSTRUCTION_LOCK_W_SAUNA((byte) (0x63)),
    INDUSTRIAL_LOCK_W_SAUNA((byte) (0x64)),
    AA_SOFTWARE((byte) (0x81)),
    D_SOFTWARE((byte) (0x82)),
    C_SOFTWARE((byte) (0x83)),
    F_CONNECT_SOFTWARE((byte) (0x84)),
    PD((byte) (0xA1)),
    LC_PD((byte) (0xA2)),

    /**
     * These come last but have the lowest codes, so ordinal order does not match code order.
     */
    RESERVED_2((byte) (0x1E)),
    RESERVED_3((byte) (0x1F));

    private final byte code;

    FunctionCode(final byte code) {
        this.code = code;
    }

    /**
     * Returns the enum constant with the specified function code.
     *
     * @param code the function code.
     * @return the enum constant with the specified function code.
     * @throws IllegalArgumentException if no enum constant is found with the specified function code.
     */
    public static FunctionCode fromCode(final byte code) {
        // Linear scan that returns the first match. Codes must stay unique or later constants
        // become unreachable.
        for (FunctionCode functionCode : FunctionCode.values()) {
            if (functionCode.code == code) {
                return functionCode;
            }
        }

        // %02X on a byte prints it unsigned, so -95 shows as 0xA1.
        throw new IllegalArgumentException("No enum value found with code " + String.format("0x%02X", code) + ".");
    }

    public byte getCode() {
        return code;
    }
}
