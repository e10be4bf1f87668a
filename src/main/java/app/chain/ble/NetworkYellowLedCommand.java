/*
 * Fixes the LED kind to NETWORK_CONNECTION_YELLOW, so callers pick only the LedState that
 * LedCommand sends as a one-byte payload.
 */
package app.chain.ble;

class NetworkYellowLedCommand extends LedCommand {
    NetworkYellowLedCommand(final LedState state) {
        super(IndicatorKind.NETWORK_CONNECTION_YELLOW, state);
    }
}
