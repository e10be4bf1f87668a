/*
 * Handles PD indication messages. It accepts parsed frames whose command is PD_INDICATION and
 * offers static builders for outgoing frames that set an LED or the buzzer. Each builder pairs an
 * indicator code with a state code and passes both as payload to createCommandBytes, giving a
 * fresh 5-byte frame on every call.
 */
package com.assaabloy.stg.cliq.go.android.cliqapi.cliqdomain.ble;

import org.apache.commons.lang3.Validate;

public class PdIndicationBleMessage extends BleMessage {
    PdIndicationBleMessage(byte[] bytes) throws InvalidFormatException {
        super(bytes);

        // Validate.isTrue throws IllegalArgumentException, so this subclass exists only for
        // PD_INDICATION frames, even when it is constructed directly.
        Validate.isTrue(commandType == BleCommandType.PD_INDICATION);
    }

    public static byte[] getLedConnectionOnCommandBytes() {
        // For example this returns {0x02, 0x05, 0x80, 0x03, 0x01}: command type, length 5,
        // PD_INDICATION, the network-connection indicator, then ON.
        return getLedCommandBytes(IndicationType.NETWORK_CONNECTION_YELLOW, LedIndication.ON);
    }

    public static byte[] getLedConnectionBlinkCommandBytes() {
        return getLedCommandBytes(IndicationType.NETWORK_CONNECTION_YELLOW, LedIndication.BLINK_SLOW);
    }

    public static byte[] getLedDownloadOffCommandBytes() {
        return getLedCommandBytes(IndicationType.DOWNLOAD_YELLOW, LedIndication.OFF);
    }

    public static byte[] getLedDownloadOnCommandBytes() {
        return getLedCommandBytes(IndicationType.DOWNLOAD_YELLOW, LedIndication.ON);
    }

    public static byte[] getLedDownloadBlinkCommandBytes() {
        return getLedCommandBytes(IndicationType.DOWNLOAD_YELLOW, LedIndication.BLINK_SLOW);
    }

    public static byte[] getLedErrorOnCommandBytes() {
        return getLedCommandBytes(IndicationType.ERROR_RED, LedIndication.ON);
    }

    public static byte[] getLedErrorOffCommandBytes() {
        return getLedCommandBytes(IndicationType.ERROR_RED, LedIndication.OFF);
    }

    public static byte[] getBuzzerReminderOffCommandBytes() {
        return getBuzzerCommandBytes(BuzzerIndication.KEY_REMINDER_OFF);
    }

    public static byte[] getBuzzerReminderSuccessCommandBytes() {
        return getBuzzerCommandBytes(BuzzerIndication.KEY_REMINDER_FINISHED_OK);
    }

    public static byte[] getBuzzerReminderFailureCommandBytes() {
        return getBuzzerCommandBytes(BuzzerIndication.KEY_REMINDER_FINISHED_WITH_ERROR);
    }

    private static byte[] getLedCommandBytes(IndicationType indicationType, LedIndication ledIndication) {
        // The buzzer takes buzzer codes rather than LED states, so it is refused here and can only
        // be reached through getBuzzerCommandBytes.
        Validate.isTrue(indicationType != IndicationType.BUZZER);

        return createCommandBytes(BleCommandType.PD_INDICATION, indicationType.getCode(), ledIndication.getCode());
    }

    private static byte[] getBuzzerCommandBytes(BuzzerIndication buzzerIndication) {
        // The payload is the BUZZER indicator code followed by the buzzer pattern; for example
        // KEY_REMINDER_FINISHED_OK gives the data {0x07, 0x04}.
        return createCommandBytes(BleCommandType.PD_INDICATION, IndicationType.BUZZER.getCode(), buzzerIndication.getCode());
    }

    /**
     * Indicator selector, sent as the first payload byte.
     */
    private enum IndicationType {
        NETWORK_CONNECTION_YELLOW((byte) 0x03),
        DOWNLOAD_YELLOW((byte) 0x04),
        MESSAGE_YELLOW((byte) 0x05),
        ERROR_RED((byte) 0x06),
        BUZZER((byte) 0x07);

        private final byte code;

        IndicationType(byte code) {
            this.code = code;
        }

        public byte getCode() {
            return code;
        }
    }

    /**
     * LED state, sent as the second payload byte for LED indicators.
     */
    private enum LedIndication {
        OFF((byte) 0x00),
        ON((byte) 0x01),
        BLINK_SLOW((byte) 0x02),
        BLINK_FAST((byte) 0x03);

        private final byte code;

        LedIndication(byte code) {
            this.code = code;
        }

        public byte getCode() {
            return code;
        }
    }

    /**
     * Buzzer pattern, sent as the second payload byte when the indicator is BUZZER.
     */
    private enum BuzzerIndication {
        OFF((byte) 0x00),
        ONE_BEEP((byte) 0x01),
        ONE_LONG_BEEP((byte) 0x02),
        KEY_REMINDER_OFF((byte) 0x03),
        KEY_REMINDER_FINISHED_OK((byte) 0x04),
        KEY_REMINDER_FINISHED_WITH_ERROR((byte) 0x05);

        private final byte code;

        BuzzerIndication(byte code) {
            this.code = code;
        }

        public byte getCode() {
            return code;
        }
    }
}
