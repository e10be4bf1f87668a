/*
 * Builds an indicator command for the buzzer whose payload is the code byte of the chosen pattern,
 * handed to IndicatorCommand together with IndicatorKind.BUZZER.
 */
package app.chain.ble;

import app.cache.notify.ByteString;

class BuzzerCommand extends IndicatorCommand {
    BuzzerCommand(final BuzzerPattern state) {
        // The one-byte ByteString is the whole payload, so ONE_LONG_BEEP sends 0x02.
        super(IndicatorKind.BUZZER, new ByteString(state.getCode()));
    }

    enum BuzzerPattern {
        // Codes for the behaviour of the buzzer.

        OFF((byte) 0x00),
        ONE_BEEP((byte) 0x01),
        ONE_LONG_BEEP((byte) 0x02),
        KEY_REMINDER_OFF((byte) 0x03),
        KEY_REMINDER_FINISHED_OK((byte) 0x04),
        KEY_REMINDER_FINISHED_WITH_ERROR((byte) 0x05);

        private final byte code;

        BuzzerPattern(final byte code) {
            this.code = code;
        }

        public byte getCode() {
            return code;
        }
    }
}
