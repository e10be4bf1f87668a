/*
 * Fixes the LED kind to ERROR_RED, so callers pick only the LedState that LedCommand sends as a
 * one-byte payload.
 */
package app.chain.ble;

class ErrorRedLedCommand extends LedCommand {
    ErrorRedLedCommand(final LedState state) {
        super(IndicatorKind.ERROR_RED, state);
    }
}
