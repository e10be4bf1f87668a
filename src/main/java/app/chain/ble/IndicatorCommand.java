/*
 * Base for indicator commands: sends a PD_INDICATION action whose data is the kind's code byte
 * followed by the payload bytes, joined through their hex forms.
 */
package app.chain.ble;

import app.cache.notify.ByteString;
import app.cache.notify.ByteUtils;

abstract class IndicatorCommand extends BleCommand {

    IndicatorCommand(IndicatorKind kind, ByteString payload) {
        super(BleCommand.createFrame(ActionType.PD_INDICATION,
                ByteString.fromHex(ByteUtils.toHexString(kind.getCode()) + payload.toHexString())));
    }
}
