/*
 * Turns an online open failure into a status aggregate with the BLE key type, the online open
 * action, a result code and the command response as an optional extra. A server failure gets its
 * endpoint letter followed by the HTTP response description. Other listed types get fixed codes.
 */
package app.keystatus;

import app.ble.cliq.error.keyonlineopen.KeyOnlineOpenError;
import app.metrics.AggregateEntry;
import client.backend.BackendError;
import client.backend.Endpoint;

final class OnlineOpenErrorMapper {

    static AggregateEntry toStatus(KeyOnlineOpenError error) {

        StatusBuilder builder = new StatusBuilder();
        builder.withKeyType(KeyType.BLE_KEY);
        builder.withActionType(ActionType.ONLINE_OPEN);
        builder.withResultCode(errorCode(error));
        builder.withToken(error.getCommandResponse());
        return builder.build();
    }

    /**
     * Throws UnsupportedOperationException for any endpoint besides URL_LOOKUP and REMOTE. The
     * exception escapes toStatus and StatusFormatter.format.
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


    private static String errorCode(KeyOnlineOpenError error) {

        String errorCode;
        switch (error.getType()) {
        case BLE_TIMEOUT:
            errorCode = "B1";
            break;

        case BLE_DISCONNECTED:
            errorCode = "B2";
            break;

        case UNLICENSED_MKS:
            errorCode = "L0";
            break;

        case SERVER:
            // A URL_LOOKUP endpoint with response description "503" yields "D503". Unlike the
            // update mappers, this mapper never adds a secondary response code.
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
     * Fails with IllegalArgumentException when a SERVER error carries no backend error.
     */
    private static BackendError requireBackendError(KeyOnlineOpenError error) {
        BackendError backendError = error.getBackendError();
        if (backendError == null) {
            throw new IllegalArgumentException("BackendError must not be null for a server error!");
        }
        return backendError;
    }
}
