/*
 * Schedules a BLE read of the gatt's reminderOff entry and succeeds only on an EXECUTED response.
 * In the update chain it runs after the download LED starts blinking and before the error LED is
 * switched off, so programming is reached only if it succeeds.
 */
package ble.pdupdate;

import app.ble.cliq.pairing.OperationStep;
import app.chain.ble.BleResponse;
import app.chain.ble.ResponseCode;
import app.platform.log.Logger;
import ble.pdupdate.PdUpdateOperation.OperationHelper;

class BuzzerReminderOffStep extends OperationStep<PdUpdateError, OperationHelper> {

    private final Logger logger4 = new Logger(this, "BuzzerReminderOffStep");

    BuzzerReminderOffStep(OperationHelper operationHelper) {
        super(operationHelper);
    }

    private void onTimeout() {
        logger4.warn("BLE timeout!");
        reportError(new PdUpdateError(PdUpdateError.ErrorType.BLE_TIMEOUT));
    }

    /**
     * Any code other than EXECUTED is wrapped as a COMMAND_FAILED error that keeps the received
     * code for callers.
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
        logger4.debug("Writing Buzzer reminder off...");
        context.scheduleRead(context.getGatt().reminderOff(), this::onResult, this::onTimeout);
    }
}
