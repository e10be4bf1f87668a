/*
 * Immutable, serializable snapshot of a failed backend call: a caller-chosen message plus the
 * endpoint and the primary and secondary HTTP response codes copied from a RestException at
 * construction. It keeps no reference to the exception itself, and equality covers all four
 * fields.
 */
package client.backend;

import java.io.Serializable;
import java.util.Objects;

public class BackendError implements Serializable {

    private final String message;
    private final Endpoint endpoint;
    private final HttpResponseCode httpResponseCode;
    private final HttpResponseCode secondaryHttpResponseCode;

    /**
     * cause must be non-null; its endpoint comes from the subclass's getEndpoint override, e.g.
     * URL_LOOKUP for a UrlLookupException, whose secondary code is null.
     */
    public BackendError(final String message, final RestException cause) {
        this.message = message;
        this.endpoint = cause.getEndpoint();
        this.httpResponseCode = cause.getHttpResponseCode();
        this.secondaryHttpResponseCode = cause.getSecondaryHttpResponseCode();
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }

    public HttpResponseCode getHttpResponseCode() {
        return httpResponseCode;
    }

    public HttpResponseCode getSecondaryHttpResponseCode() {
        return secondaryHttpResponseCode;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) return true;
        if (o == null || BackendError.class != o.getClass()) return false;
        final BackendError that = (BackendError) o;
        // The message is compared with equals, the other three fields with ==, which for the
        // Endpoint enum compares constants.
        return message.equals(that.message) &&
                endpoint == that.endpoint &&
                httpResponseCode == that.httpResponseCode &&
                secondaryHttpResponseCode == that.secondaryHttpResponseCode;
    }

    @Override
    public int hashCode() {
        // Hashes the same four fields that equals compares, so equal errors get equal hash codes.
        return Objects.hash(message, endpoint, httpResponseCode, secondaryHttpResponseCode);
    }

    @Override
    public String toString() {
        return "BackendError{" +
                "message=" + message +
                ", endpoint=" + endpoint +
                ", httpResponseCode=" + httpResponseCode +
                ", secondaryHttpResponseCode=" + secondaryHttpResponseCode +
                '}';
    }
}
