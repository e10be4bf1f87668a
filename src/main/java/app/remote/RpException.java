/*
 * RestException subtype for failures when talking to the remote programming server. Every instance
 * reports Endpoint.REMOTE, and the secondary code stays null unless it is given, as RpConnection
 * does when an override URL fails.
 */
package app.remote;

import client.backend.Endpoint;
import client.backend.HttpResponseCode;
import client.backend.RestException;

public class RpException extends RestException {

  public RpException(String message, HttpResponseCode httpResponseCode) {
    super(message, httpResponseCode, null);
  }

  public RpException(String message, HttpResponseCode httpResponseCode, HttpResponseCode secondaryHttpResponseCode) {
    super(message, httpResponseCode, secondaryHttpResponseCode);
  }

  RpException(Throwable cause, HttpResponseCode httpResponseCode) {
    super(cause, httpResponseCode, null);
  }

  @Override
  protected Endpoint getEndpoint() {
    return Endpoint.REMOTE;
  }
}
