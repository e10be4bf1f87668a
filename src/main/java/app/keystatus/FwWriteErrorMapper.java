/*
 * Maps an OAD initialisation error to a status aggregate. It uses the same key type, action and
 * code table as FwUpgradeErrorMapper, so entries from either error class look alike.
 */
package app.keystatus;

import app.metrics.AggregateEntry;
import ble.cliq.keyerror.oad.InitOadError;

final class FwWriteErrorMapper {

    static AggregateEntry toStatus(InitOadError initOadError) {

        StatusBuilder builder = new StatusBuilder();
        builder.withKeyType(KeyType.BLE_KEY);
        builder.withActionType(ActionType.FW_UPGRADE);
        builder.withResultCode(errorCode(initOadError));
        return builder.build();
    }

    private static String errorCode(InitOadError initOadError) {

        String errorCode;
        switch (initOadError.getType()) {
        case BLE_DISCONNECTED:
            errorCode = "B2";
            break;

        // All four setup failures collapse to F0, so the entry cannot show which one happened.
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
