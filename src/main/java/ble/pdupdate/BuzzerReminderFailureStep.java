/*
 * Schedules a BLE read of the gatt's reminderFinishedWithError entry through the shared helper and
 * ends the step with success or a PdUpdateError. PdUpdateOperation places it after the error LED
 * step on both failure paths, with fail as its success callback, so even when it succeeds the
 * operation ends as failed.
 */
package ble.pdupdate;

import app.ble.cliq.pairing.OperationStep;
import app.chain.ble.BleResponse;
import app.chain.ble.ResponseCode;
import app.platform.log.Logger;
import ble.pdupdate.PdUpdateOperation.OperationHelper;

class BuzzerReminderFailureStep extends OperationStep<PdUpdateError, OperationHelper> {

    private final Logger logger3 = new Logger(this, "BuzzerReminderFailureSt");

    BuzzerReminderFailureStep(OperationHelper operationHelper) {
        super(operationHelper);
    }

    private void onTimeout() {
        logger3.warn("BLE timeout!");
        reportError(new PdUpdateError(PdUpdateError.ErrorType.BLE_TIMEOUT));
    }

    /**
     * Only EXECUTED counts as success; any other code becomes a COMMAND_FAILED error carrying that
     * code.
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
        logger3.debug("Writing Buzzer reminder failure...");
        context.scheduleRead(context.getGatt().reminderFinishedWithError(), this::onResult, this::onTimeout);
    }
}
