/*
 * Fixes the LED kind to DOWNLOAD_YELLOW, so callers pick only the LedState that LedCommand sends
 * as a one-byte payload.
 */
package app.chain.ble;

class DownloadYellowLedCommand extends LedCommand {
    DownloadYellowLedCommand(final LedState state) {
        super(IndicatorKind.DOWNLOAD_YELLOW, state);
    }
}
