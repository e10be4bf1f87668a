package app.ble.cliq.peripheral;

/**
 * The kind of pairing used with a peripheral.
 */
public enum PairingType {
    /** No pairing. */
    NO_PAIRING(1, "No Pairing"),
    /** Pairing initiated by the peripheral. */
    PERIPHERAL_INIT(0, "Peripheral Initiated Pairing"),
    /** Pairing initiated by the central. */
    CENTRAL_INIT(2, "Central Initiated Pairing"),
    /** The pairing type is unknown. */
    UNKNOWN(-1, "Unknown Pairing");

    /**
     * Only the description is kept for each constant.
     */
    private final String description;

    /** Init. */
    PairingType(int seqNumber, String description) {
        this.description = description;
    }

    /**
     * Returns the fixed label given with the constant, such as "No Pairing" for NO_PAIRING.
     */
    public String getDescription() {
        return description;
    }
}
