/*
 * Turns a BLE key connection error into a status aggregate with the BLE key type, the connectivity
 * action and a result code taken from the error type. No token or extra is passed, so the entry
 * has no extra part.
 */
package app.keystatus;

import app.metrics.AggregateEntry;
import ble.cliq.keyerror.ConnectionError;

final class ConnectivityErrorMapper {

    static AggregateEntry toStatus(ConnectionError connectionError) {

        StatusBuilder builder = new StatusBuilder();
        builder.withKeyType(KeyType.BLE_KEY);
        builder.withActionType(ActionType.CONNECTIVITY);
        builder.withResultCode(errorCode(connectionError));
        return builder.build();
    }

    private static String errorCode(ConnectionError connectionError) {

        String errorCode;
        switch (connectionError.getType()) {
        case BROKEN_KEY:
            errorCode = "S0";
            break;

        case INVALID_BONDING:
            errorCode = "B4";
            break;

        case BLE_TIMEOUT:
            errorCode = "B1";
            break;

        // Unlisted error types map to U0.
        default:
            errorCode = "U0";
            break;
        }
        return errorCode;
    }
}
