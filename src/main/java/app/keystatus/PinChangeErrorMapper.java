/*
 * Turns a PIN change failure into a status aggregate with the BLE key type, the change-PIN action,
 * a result code chosen by error type and the command response as an optional extra. Its code table
 * is the same as DeactivationErrorMapper's.
 */
package app.keystatus;

import app.ble.cliq.error.pin.PinChangeError;
import app.metrics.AggregateEntry;

final class PinChangeErrorMapper {

    static AggregateEntry toStatus(PinChangeError pinChangeError) {

        StatusBuilder  builder = new StatusBuilder();
        builder.withKeyType(KeyType.BLE_KEY);
        builder.withActionType(ActionType.CHANGE_PIN);
        builder.withResultCode(errorCode(pinChangeError));
        // A null command response leaves the aggregate without an extra part.
        builder.withToken(pinChangeError.getCommandResponse());
        return builder.build();
    }

    private static String errorCode(PinChangeError pinChangeError) {

        String errorCode;
        switch (pinChangeError.getType()) {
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

        // Unlisted error types map to U0.
        default:
            errorCode = "U0";
            break;
        }
        return errorCode;
    }
}
