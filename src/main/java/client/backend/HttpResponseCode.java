package client.backend;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

/**
 * Outcome of a backend call: the HTTP status codes the app tells apart, plus client-side codes
 * (zero or negative) for failures that never produced a status. Codes are unique, so
 * fromCode(c.getCode()) gives c back for every constant.
 */
public enum HttpResponseCode {
    OK(200),
    CREATED(201),
    NO_CONTENT(204),
    BAD_REQUEST(400),
    UNAUTHORIZED(401),
    FORBIDDEN(403),
    NOT_FOUND(404),
    REQUEST_TIMEOUT(408),
    PRECONDITION_FAILED(412),
    UNSUPPORTED_MEDIA_TYPE(415),
    INTERNAL_SERVER_ERROR(500),
    SERVICE_UNAVAILABLE(503),

    /**
     * No status, or one not listed above.
     */
    UNKNOWN(0),
    /**
     * The server's host name could not be resolved (no network, or a wrong URL).
     */
    UNKNOWN_HOST(-1),
    /**
     * Connecting to or reading from the server timed out.
     */
    SOCKET_TIMEOUT(-2),
    /**
     * The TLS connection to the server could not be set up.
     */
    SSL_HANDSHAKE(-3),
    /**
     * A call to a URL given by the user failed; the server's own code is kept as secondary code.
     */
    OVERRIDE_URL_FAILED(-4),
    /**
     * The failure lies with the key, not the server, so trying other server URLs cannot help.
     */
    COMMON_KEY_ERROR(-5);

    private final int code;

    HttpResponseCode(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The code as text, as used in error codes: NOT_FOUND gives "404".
     */
    public String getDescription() {
        return String.valueOf(code);
    }

    public boolean isConnectivityIssue() {
        return this == UNKNOWN_HOST || this == SSL_HANDSHAKE;
    }

    public boolean isTimedOut() {
        return this == SOCKET_TIMEOUT || this == REQUEST_TIMEOUT;
    }

    /**
     * A code without a constant gives UNKNOWN.
     */
    public static HttpResponseCode fromCode(int code) {
        for (HttpResponseCode responseCode : values()) {
            if (responseCode.code == code) {
                return responseCode;
            }
        }
        return UNKNOWN;
    }

    public static HttpResponseCode fromHttpCode(int code) {
        return fromCode(code);
    }

    public static HttpResponseCode fromResponse(int code) {
        return fromCode(code);
    }

    public static HttpResponseCode fromResponseCode(int code) {
        return fromCode(code);
    }

    public static HttpResponseCode parseCode(int code) {
        return fromCode(code);
    }

    /**
     * Maps a transport failure: UnknownHostException gives UNKNOWN_HOST, SocketTimeoutException
     * gives SOCKET_TIMEOUT, any SSLException gives SSL_HANDSHAKE, anything else UNKNOWN.
     */
    public static HttpResponseCode fromThrowable(Throwable throwable) {
        if (throwable instanceof UnknownHostException) {
            return UNKNOWN_HOST;
        } else if (throwable instanceof SocketTimeoutException) {
            return SOCKET_TIMEOUT;
        } else if (throwable instanceof SSLException) {
            return SSL_HANDSHAKE;
        }
        return UNKNOWN;
    }

    public static HttpResponseCode fromException(Throwable throwable) {
        return fromThrowable(throwable);
    }

    public static HttpResponseCode parseFromThrowable(Throwable throwable) {
        return fromThrowable(throwable);
    }
}
