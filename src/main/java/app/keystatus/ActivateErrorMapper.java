/*
 * Turns a PIN activation failure into a status aggregate. The aggregate carries the BLE key type
 * and the activate action. Its result code is a two-character value picked from the error's type,
 * and the command response is added as an optional extra.
 */
package app.keystatus;

import app.ble.cliq.error.pin.PinActivateError;
import app.metrics.AggregateEntry;

final class ActivateErrorMapper {

    static AggregateEntry toStatus(PinActivateError activateError) {

        StatusBuilder  builder = new StatusBuilder();
        builder.withKeyType(KeyType.BLE_KEY);
        builder.withActionType(ActionType.ACTIVATE);
        builder.withResultCode(errorCode(activateError));
        // withToken ignores a null command response, so the entry then has no extra part.
        builder.withToken(activateError.getCommandResponse());
        return builder.build();
    }

    private static String errorCode(PinActivateError error) {

        String errorCode;
        switch (error.getType()) {
        case BLE_TIMEOUT:
            errorCode = "B1";
            break;

        case BLE_DISCONNECTED:
            errorCode = "B2";
            break;

        case NO_K_CONNECT:
            errorCode = "T0";
            break;

        case PIN_WRONG:
            errorCode = "P2";
            break;

        case PIN_BLOCKED:
            errorCode = "P3";
            break;

        case PIN_CHANGE_NEEDED:
            errorCode = "P4";
            break;

        case AUTHENTICATION_FAILED:
            errorCode = "P1";
            break;

        // Any error type not listed above maps to U0, the same code StatusBuilder starts with.
        default:
            errorCode = "U0";
            break;
        }
        return errorCode;
    }
}
