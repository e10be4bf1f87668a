package app.ble.scan;

/**
 * An enum specifying scanner "duty cycle". The higher the duty cycle, the quicker the device is
 * found, at the expense of higher power usage. The actual effect on scanning time depends on the
 * hardware.
 */
public enum ScanMode {
    /**
     * Highest duty cycle. Highest power usage. Good for activities that require quick reaction
     * time.
     */
    HIGH,
    /**
     * Medium duty cycle.
     */
    MEDIUM,
    /**
     * Low duty cycle. Lowest power usage. Good for background tasks.
     */
    LOW
}
