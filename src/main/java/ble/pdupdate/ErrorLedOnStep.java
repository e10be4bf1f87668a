/*
 * Schedules a BLE read of the gatt's thirdLedOn entry and succeeds or reports a PdUpdateError.
 * PdUpdateOperation creates it twice: once after the download LED is turned off on a programming
 * failure, and once directly after a failed support check. Both instances are followed by the
 * buzzer failure step.
 */
package ble.pdupdate;

import app.ble.cliq.pairing.OperationStep;
import app.chain.ble.BleResponse;
import app.chain.ble.ResponseCode;
import app.platform.log.Logger;
import ble.pdupdate.PdUpdateOperation.OperationHelper;

class ErrorLedOnStep extends OperationStep<PdUpdateError, OperationHelper> {

    private final Logger logger10 = new Logger(this, "ErrorLedOnStep");

    ErrorLedOnStep(OperationHelper operationHelper) {
        super(operationHelper);
    }

    private void onTimeout() {
        logger10.warn("BLE timeout!");
        reportError(new PdUpdateError(PdUpdateError.ErrorType.BLE_TIMEOUT));
    }

    /**
     * Only EXECUTED succeeds; other codes become COMMAND_FAILED with that code.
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
        logger10.debug("Writing Error LED on...");
        context.scheduleRead(context.getGatt().thirdLedOn(), this::onResult, this::onTimeout);
    }
}
