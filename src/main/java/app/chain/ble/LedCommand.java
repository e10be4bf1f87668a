/*
 * Shared base for the LED commands: each subclass fixes an IndicatorKind, and this constructor
 * turns the chosen LedState into a one-byte payload for IndicatorCommand, so BLINK_SLOW becomes
 * 0x02.
 */
package app.chain.ble;

import app.cache.notify.ByteString;

abstract class LedCommand extends IndicatorCommand {
    LedCommand(final IndicatorKind kind, final LedState state) {
        super(kind, new ByteString(state.getCode()));
    }

    enum LedState {
        // Codes for the LED states.

        OFF((byte)0x00),
        ON((byte)0x01),
        BLINK_SLOW((byte)0x02),
        BLINK_FAST((byte)0x03);

        private final byte code;

        LedState(final byte code) {
            this.code = code;
        }

        public byte getCode() {
            return code;
        }
    }
}
