/*
 * Turns a firmware upgrade error into a status aggregate with the BLE key type, the firmware
 * upgrade action and no extra part. A disconnect gets B2, the four setup failures share F0, and
 * anything else gets U0.
 */
package app.keystatus;

import app.metrics.AggregateEntry;
import ble.cliq.keyerror.oad.BleFwUpgradeError;

final class FwUpgradeErrorMapper {

    static AggregateEntry toStatus(BleFwUpgradeError fwUpgradeError) {

        StatusBuilder builder = new StatusBuilder();
        builder.withKeyType(KeyType.BLE_KEY);
        builder.withActionType(ActionType.FW_UPGRADE);
        builder.withResultCode(errorCode(fwUpgradeError));
        return builder.build();
    }

    private static String errorCode(BleFwUpgradeError fwUpgradeError) {

        String errorCode;
        switch (fwUpgradeError.getType()) {
        case BLE_DISCONNECTED:
            errorCode = "B2";
            break;

        // These four types are not told apart in the result code.
        case CHARACTERISTIC_NOT_READY:
        case ENABLE_NOTIFICATION_FAILED:
        case STILL_BUSY:
        case WRITE_HEADER_FAILED:
            errorCode = "F0";
            break;

        default:
            errorCode = "U0";
            break;
        }
        return errorCode;
    }
}
