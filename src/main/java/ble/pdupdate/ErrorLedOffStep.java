/*
 * Schedules a BLE read of the gatt's thirdLedOff entry and succeeds or reports a PdUpdateError. On
 * the main path it sits between the buzzer reminder off step and programming, so programming
 * starts only if it succeeds.
 */
package ble.pdupdate;

import app.ble.cliq.pairing.OperationStep;
import app.chain.ble.BleResponse;
import app.chain.ble.ResponseCode;
import app.platform.log.Logger;
import ble.pdupdate.PdUpdateOperation.OperationHelper;

class ErrorLedOffStep extends OperationStep<PdUpdateError, OperationHelper> {

    private final Logger logger9 = new Logger(this, "ErrorLedOffStep");

    ErrorLedOffStep(OperationHelper operationHelper) {
        super(operationHelper);
    }

    private void onTimeout() {
        logger9.warn("BLE timeout!");
        reportError(new PdUpdateError(PdUpdateError.ErrorType.BLE_TIMEOUT));
    }

    /**
     * EXECUTED succeeds; any other code becomes a COMMAND_FAILED error carrying it.
     */
    private void onResult(BleResponse response) {
        ResponseCode responseCode = response.getResponseCode();
            if (responseCode == ResponseCode.EXECUTED) {
                succeed();
            } else {
                reportError(new PdUpdateError(responseCode));
            }
    }

    @Override
    protected void execute() {
        logger9.debug("Writing Error LED off...");
        context.scheduleRead(context.getGatt().thirdLedOff(), this::onResult, this::onTimeout);
    }
}
