/*
 * Turns a key forget error into a connectivity status aggregate for a BLE key. A BLE timeout gives
 * B1, anything else gives U0, and the command response is added as an optional extra.
 */
package app.keystatus;

import app.metrics.AggregateEntry;
import ble.cliq.keyerror.KeyForgetError;

final class TimeoutErrorMapper {

    static AggregateEntry toStatus(KeyForgetError keyForgetError) {

        StatusBuilder builder = new StatusBuilder();
        builder.withKeyType(KeyType.BLE_KEY);
        // ActionType has no separate forget action, so these errors are recorded under the
        // connectivity action.
        builder.withActionType(ActionType.CONNECTIVITY);
        builder.withResultCode(errorCode(keyForgetError));
        builder.withToken(keyForgetError.getCommandResponse());
        return builder.build();
    }

    private static String errorCode(KeyForgetError keyForgetError) {

        String errorCode;
        switch (keyForgetError.getType()) {
        case BLE_TIMEOUT:
            errorCode = "B1";
            break;

        default:
            errorCode = "U0";
            break;
        }
        return errorCode;
    }
}
