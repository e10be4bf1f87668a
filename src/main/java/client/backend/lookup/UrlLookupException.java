/*
 * The RestException used for directory URL lookups: it reports Endpoint.URL_LOOKUP and never
 * carries a secondary response code.
 */
package client.backend.lookup;

import client.backend.Endpoint;
import client.backend.HttpResponseCode;
import client.backend.RestException;

public class UrlLookupException extends RestException {

    private static final long serialVersionUID = -714960603103737250L;

    public UrlLookupException(final String message, final HttpResponseCode responseCode) {
        super(message, responseCode, null);
    }

    public UrlLookupException(final String message, final Throwable cause, final HttpResponseCode responseCode) {
        // Keeps the underlying failure as cause while the response code gives the HTTP outcome.
        super(message, cause, responseCode, null);
    }

    @Override
    protected Endpoint getEndpoint() {
        return Endpoint.URL_LOOKUP;
    }

    @Override
    public String toString() {
        // Unlike the base text, only the message and the primary code are listed.
        return "UrlLookupException{" +
                "message=" + getMessage() +
                ", httpResponseCode=" + getHttpResponseCode() +
                '}';
    }
}
