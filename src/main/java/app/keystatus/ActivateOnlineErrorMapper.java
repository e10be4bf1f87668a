/*
 * Turns a failure of activation combined with online open into a status aggregate. toStatus fixes
 * the key and action type, asks errorCode for the result code and passes the command response as
 * the token. Device and PIN failures get fixed codes. A server failure is spelled from the backend
 * error's endpoint letter followed by its HTTP response description.
 */
package app.keystatus;

import app.ble.cliq.error.keyactivateonline.KeyActivateOnlineOpenError;
import app.metrics.AggregateEntry;
import client.backend.BackendError;
import client.backend.Endpoint;

final class ActivateOnlineErrorMapper {

    static AggregateEntry toStatus(KeyActivateOnlineOpenError error) {

        StatusBuilder builder = new StatusBuilder();
        builder.withKeyType(KeyType.BLE_KEY);
        builder.withActionType(ActionType.ACTIVATE_WITH_ONLINE_OPEN);
        builder.withResultCode(errorCode(error));
        builder.withToken(error.getCommandResponse());
        return builder.build();
    }

    /**
     * Maps the backend endpoint to a one-letter prefix. Any endpoint other than the two listed
     * throws, and the exception propagates out of errorCode and toStatus.
     */
    private static String endpointCode(Endpoint endpoint) {
        String endpointCode;
        switch (endpoint) {
        case URL_LOOKUP:
            endpointCode = "D";
            break;

        case REMOTE:
            endpointCode = "R";
            break;

        default:
            throw new UnsupportedOperationException("Unknown endpoint: " + endpoint);
        }
        return endpointCode;
    }

    private static String errorCode(KeyActivateOnlineOpenError error) {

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

        case AUTHENTICATION_FAILED:
            errorCode = "P1";
            break;

        case UNLICENSED_MKS:
            errorCode = "L0";
            break;

        case SERVER:
            // If the endpoint is REMOTE and the response description is "404", the result code
            // becomes "R404". No secondary response code is added here.
            BackendError backendError = requireBackendError(error);
            errorCode = endpointCode(backendError.getEndpoint())
                    + backendError.getHttpResponseCode().getDescription();

            break;

        default:
            errorCode = "U0";
            break;
        }
        return errorCode;
    }

    /**
     * Throws IllegalArgumentException when a SERVER error has no backend error, instead of letting
     * errorCode dereference null.
     */
    private static BackendError requireBackendError(KeyActivateOnlineOpenError error) {
        BackendError backendError = error.getBackendError();
        if (backendError == null) {
            throw new IllegalArgumentException("BackendError must not be null for a server error!");
        }
        return backendError;
    }
}
