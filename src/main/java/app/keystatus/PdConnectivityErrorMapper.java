/*
 * Turns a pairing connection error into a status aggregate with the BLE PD key type and the
 * connectivity action. A broken key maps to S0, a timeout to B1, and anything else to U0.
 */
package app.keystatus;

import app.ble.cliq.pairing.ConnectionError;
import app.metrics.AggregateEntry;

final class PdConnectivityErrorMapper {

    /**
     * No token is set, so the entry never has an extra part.
     */
    static AggregateEntry toStatus(ConnectionError connectionError) {

        StatusBuilder builder = new StatusBuilder();
        builder.withKeyType(KeyType.BLE_PD);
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
