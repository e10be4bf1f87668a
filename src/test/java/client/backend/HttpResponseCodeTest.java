/*
 * Checks how HttpResponseCode maps status numbers and exceptions to its constants through both the
 * parse and the from entry points, and that UNKNOWN_HOST and SOCKET_TIMEOUT answer the
 * connectivity and timeout predicates.
 */
package client.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import javax.net.ssl.SSLHandshakeException;
import org.junit.Test;

/** Response codes and failures map to the constants the error mappers and retry rules read. */
public class HttpResponseCodeTest {

    @Test
    public void mapsResponseCodesAndExceptions() {
        assertEquals(HttpResponseCode.UNAUTHORIZED, HttpResponseCode.parseCode(401));
        assertEquals(HttpResponseCode.PRECONDITION_FAILED, HttpResponseCode.fromResponse(412));
        // 418 gives UNKNOWN rather than an exception.
        assertEquals(HttpResponseCode.UNKNOWN, HttpResponseCode.parseCode(418));

        assertEquals(HttpResponseCode.UNKNOWN_HOST, HttpResponseCode.fromThrowable(new UnknownHostException("ds")));
        assertEquals(HttpResponseCode.SOCKET_TIMEOUT, HttpResponseCode.parseFromThrowable(new SocketTimeoutException()));
        assertEquals(HttpResponseCode.SSL_HANDSHAKE, HttpResponseCode.fromThrowable(new SSLHandshakeException("bad")));
        // IllegalStateException, with no constant of its own, also gives UNKNOWN.
        assertEquals(HttpResponseCode.UNKNOWN, HttpResponseCode.fromThrowable(new IllegalStateException()));

        assertTrue(HttpResponseCode.UNKNOWN_HOST.isConnectivityIssue());
        assertTrue(HttpResponseCode.SOCKET_TIMEOUT.isTimedOut());
        // This round trip needs each constant's code to be unique: two constants sharing one would
        // make parseCode return the same constant for both and fail here.
        for (HttpResponseCode code : HttpResponseCode.values()) {
            assertEquals(code, HttpResponseCode.parseCode(code.getCode()));
        }
    }
}
