/*
 * Turns a PIN deactivation failure into a status aggregate with the BLE key type, the deactivate
 * action, a result code chosen by error type and the command response as an optional extra. Its
 * code table matches ActivateErrorMapper's, except that PIN_CHANGE_NEEDED is not listed.
 */
package app.keystatus;

import app.ble.cliq.error.pin.PinDeactivateError;
import app.metrics.AggregateEntry;

final class DeactivationErrorMapper {

    static AggregateEntry toStatus(PinDeactivateError deactivateError) {

        StatusBuilder builder = new StatusBuilder();
        builder.withKeyType(KeyType.BLE_KEY);
        builder.withActionType(ActionType.DEACTIVATE);
        builder.withResultCode(errorCode(deactivateError));
        // A null command response leaves the entry without an extra part.
        builder.withToken(deactivateError.getCommandResponse());
        return builder.build();
    }

    private static String errorCode(PinDeactivateError deactivateError) {

        String errorCode;
        switch (deactivateError.getType()) {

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

        case AUTHENTICATION_FAILED:
            errorCode = "P1";
            break;

        // Any type not listed above maps to U0.
        default:
            errorCode = "U0";
            break;
        }
        return errorCode;
    }
}
