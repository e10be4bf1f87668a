/*
 * Schedules a BLE read of the gatt's secondLedOn entry and succeeds or reports a PdUpdateError. It
 * runs after programming succeeds and is followed by the buzzer reminder success step.
 */
package ble.pdupdate;

import app.ble.cliq.pairing.OperationStep;
import app.chain.ble.BleResponse;
import app.chain.ble.ResponseCode;
import app.platform.log.Logger;
import ble.pdupdate.PdUpdateOperation.OperationHelper;

class DownloadLedOnStep extends OperationStep<PdUpdateError, OperationHelper> {

    private final Logger logger8 = new Logger(this, "DownloadLedOnStep");

    DownloadLedOnStep(OperationHelper operationHelper) {
        super(operationHelper);
    }

    private void onTimeout() {
        logger8.warn("BLE timeout!");
        reportError(new PdUpdateError(PdUpdateError.ErrorType.BLE_TIMEOUT));
    }

    /**
     * Success needs EXECUTED; other codes are reported as COMMAND_FAILED with the code attached.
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
        logger8.debug("Writing Download LED on...");
        context.scheduleRead(context.getGatt().secondLedOn(), this::onResult, this::onTimeout);
    }
}
