/*
 * Schedules a BLE read of the gatt's reminderFinishedOk entry and turns the response into success
 * or a PdUpdateError. It is the last link on the successful-programming path, after the download
 * LED is turned on, and nothing is chained after it.
 */
package ble.pdupdate;

import app.ble.cliq.pairing.OperationStep;
import app.chain.ble.BleResponse;
import app.chain.ble.ResponseCode;
import app.platform.log.Logger;
import ble.pdupdate.PdUpdateOperation.OperationHelper;

class BuzzerReminderSuccessStep extends OperationStep<PdUpdateError, OperationHelper> {

    private final Logger logger5 = new Logger(this, "BuzzerReminderSuccessSt");

    BuzzerReminderSuccessStep(OperationHelper operationHelper) {
        super(operationHelper);
    }

    /**
     * Called when the scheduled read gets no answer; reports BLE_TIMEOUT.
     */
    private void onTimeout() {
        logger5.warn("BLE timeout!");
        reportError(new PdUpdateError(PdUpdateError.ErrorType.BLE_TIMEOUT));
    }

    /**
     * EXECUTED succeeds; every other code becomes COMMAND_FAILED with that code attached.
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
        logger5.debug("Writing Buzzer reminder success...");
        context.scheduleRead(context.getGatt().reminderFinishedOk(), this::onResult, this::onTimeout);
    }
}
