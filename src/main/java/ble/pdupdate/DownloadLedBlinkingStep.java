/*
 * Schedules a BLE read of the gatt's secondLedBlinkSlow entry and succeeds or reports a
 * PdUpdateError. It is the first BLE step after the remote programming check passes, and it is
 * followed by the buzzer reminder off step.
 */
package ble.pdupdate;

import app.ble.cliq.pairing.OperationStep;
import app.chain.ble.BleResponse;
import app.chain.ble.ResponseCode;
import app.platform.log.Logger;
import ble.pdupdate.PdUpdateOperation.OperationHelper;

class DownloadLedBlinkingStep extends OperationStep<PdUpdateError, OperationHelper> {

    private final Logger logger6 = new Logger(this, "DownloadLedBlinkingStep");

    DownloadLedBlinkingStep(OperationHelper operationHelper) {
        super(operationHelper);
    }

    private void onTimeout() {
        logger6.warn("BLE timeout!");
        reportError(new PdUpdateError(PdUpdateError.ErrorType.BLE_TIMEOUT));
    }

    /**
     * Success only on EXECUTED; other codes become COMMAND_FAILED errors that carry the code.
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
        logger6.debug("Writing Download LED blinking...");
        context.scheduleRead(context.getGatt().secondLedBlinkSlow(), this::onResult, this::onTimeout);
    }
}
