/*
 * Schedules a BLE read of the gatt's secondLedOff entry and ends the step by succeeding or
 * reporting a PdUpdateError. It runs only when the programming step fails, and it hands over to
 * the error LED on step.
 */
package ble.pdupdate;

import app.ble.cliq.pairing.OperationStep;
import app.chain.ble.BleResponse;
import app.chain.ble.ResponseCode;
import app.platform.log.Logger;
import ble.pdupdate.PdUpdateOperation.OperationHelper;

class DownloadLedOffStep extends OperationStep<PdUpdateError, OperationHelper> {

    private final Logger logger7 = new Logger(this, "DownloadLedOffStep");

    DownloadLedOffStep(OperationHelper operationHelper) {
        super(operationHelper);
    }

    private void onTimeout() {
        logger7.warn("BLE timeout!");
        reportError(new PdUpdateError(PdUpdateError.ErrorType.BLE_TIMEOUT));
    }

    /**
     * EXECUTED succeeds; any other code is reported as COMMAND_FAILED with that code.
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
        logger7.debug("Writing Download LED off...");
        context.scheduleRead(context.getGatt().secondLedOff(), this::onResult, this::onTimeout);
    }
}
