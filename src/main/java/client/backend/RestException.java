/*
 * Base checked exception for failed REST calls, carrying a primary and an optional secondary HTTP
 * response code. Subclasses fix which Endpoint they belong to through getEndpoint, and
 * BackendError copies all three values out of an instance.
 */
package client.backend;

public abstract class RestException extends Exception {

    private static final long serialVersionUID = -6021866340166097943L;

    private final HttpResponseCode httpResponseCode;
    private final HttpResponseCode secondaryHttpResponseCode;

    /**
     * The three constructors differ only in whether a message, a cause or both go to Exception;
     * each stores the two codes unchanged, including null.
     */
    protected RestException(final String message, final HttpResponseCode httpResponseCode, final HttpResponseCode secondaryHttpResponseCode) {
        super(message);

        this.httpResponseCode = httpResponseCode;
        this.secondaryHttpResponseCode = secondaryHttpResponseCode;
    }

    protected RestException(final String message,
            final Throwable cause,
            final HttpResponseCode httpResponseCode,
            final HttpResponseCode secondaryHttpResponseCode) {
        super(message, cause);
        this.httpResponseCode = httpResponseCode;
        this.secondaryHttpResponseCode = secondaryHttpResponseCode;
    }

    protected RestException(final Throwable cause,
            final HttpResponseCode httpResponseCode,
            final HttpResponseCode secondaryHttpResponseCode) {
        super(cause);
        this.httpResponseCode = httpResponseCode;
        this.secondaryHttpResponseCode = secondaryHttpResponseCode;
    }

    /**
     * Package-private, so only classes in client.backend such as BackendError read the secondary
     * code.
     */
    HttpResponseCode getSecondaryHttpResponseCode() {
        return secondaryHttpResponseCode;
    }

    protected abstract Endpoint getEndpoint();

    public HttpResponseCode getHttpResponseCode() {
        return httpResponseCode;
    }

    @Override
    public String toString() {
        // The text leaves out the endpoint and the cause; UrlLookupException overrides it with its
        // own form.
        return "AbstractRestException{" +
                "message=" + getMessage() +
                ", httpResponseCode=" + httpResponseCode +
                ", secondaryHttpResponseCode=" + secondaryHttpResponseCode +
                '}';
    }
}
