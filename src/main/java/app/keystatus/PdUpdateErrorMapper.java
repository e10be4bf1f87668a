/*
 * Turns a PD update failure into a status aggregate with the BLE PD key type, the update action, a
 * result code and the command response as an optional extra. errorCode picks fixed codes for BLE
 * and licensing failures. For a server failure it calls requireBackendError and then fullCode,
 * which joins the endpoint letter, the primary HTTP response description and an optional secondary
 * one.
 */
package app.keystatus;

import app.metrics.AggregateEntry;
import ble.pdupdate.PdUpdateError;
import client.backend.BackendError;
import client.backend.Endpoint;
import client.backend.HttpResponseCode;

final class PdUpdateErrorMapper {

    static AggregateEntry toStatus(PdUpdateError pdUpdateError) {

        StatusBuilder builder = new StatusBuilder();
        builder.withKeyType(KeyType.BLE_PD);
        builder.withActionType(ActionType.UPDATE);
        builder.withResultCode(errorCode(pdUpdateError));
        builder.withToken(pdUpdateError.getCommandResponse());
        return builder.build();
    }

    /**
     * With endpoint REMOTE, primary description "500" and secondary description "404", the result
     * is "R500H404". Without a secondary code it is "R500".
     */
    private static String fullCode(BackendError backendError) {
        Endpoint endpoint = backendError.getEndpoint();
        StringBuilder builder = new StringBuilder();
        builder.append(endpointCode(endpoint));
        builder.append(backendError.getHttpResponseCode().getDescription());

        // A secondary response code, if present, is appended after an "H" marker
        HttpResponseCode httpCode = backendError.getSecondaryHttpResponseCode();
        if (httpCode != null) {
            builder.append("H");
            builder.append(httpCode.getDescription());
        }
        return builder.toString();
    }

    /**
     * Any endpoint other than URL_LOOKUP or REMOTE throws UnsupportedOperationException, which
     * propagates through fullCode and toStatus.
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


    private static String errorCode(PdUpdateError pdUpdateError) {

        String errorCode;
        switch (pdUpdateError.getType()) {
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
            BackendError backendError = requireBackendError(pdUpdateError);
            errorCode = fullCode(backendError);
            break;

        // Unlisted error types map to U0.
        default:
            errorCode = "U0";
            break;
        }
        return errorCode;
    }

    /**
     * Throws IllegalArgumentException when a SERVER error has no backend error, so fullCode is
     * never handed null.
     */
    private static BackendError requireBackendError(PdUpdateError pdUpdateError) {
        BackendError backendError = pdUpdateError.getBackendError();
        if (backendError == null) {
            throw new IllegalArgumentException("BackendError must not be null for a server error!");
        }
        return backendError;
    }
}
