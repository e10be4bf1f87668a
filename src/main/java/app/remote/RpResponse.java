package app.remote;

import client.backend.HttpResponseCode;
import app.chain.ble.CommandFrame;
import app.chain.ble.connect.ConnectInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Contains the session id and a list of {@link CommandFrame}s which have been received from the remote server.
 */
public class RpResponse {

  private final String sessionId;
  private final List<CommandFrame> cliqCommands;
  private final ConnectInfo kConnect;
  /**
   * This stays UNKNOWN until RpConnectionCallback sets it from the HTTP status of a response that
   * has a body.
   */
  private HttpResponseCode httpResponseCode = HttpResponseCode.UNKNOWN;

  /**
   * This builds a response with an empty session id and no commands. It is used for a successful
   * reply without a body.
   */
  protected RpResponse(HttpResponseCode httpResponseCode) {
    this.httpResponseCode = httpResponseCode;
    this.sessionId = "";
    this.cliqCommands = new ArrayList<>();
    this.kConnect = null;
  }

  /**
   * @param sessionId The sessionId received from the remote server.
   * @param cliqCommands The list of {@link CommandFrame}s which the remote server returned.
   * @param kConnect The connect info.
   */
  protected RpResponse(String sessionId, List<CommandFrame> cliqCommands, ConnectInfo kConnect) {
    this.sessionId = sessionId;
    // The list is copied, so later changes to the caller's list do not affect this response.
    this.cliqCommands = new ArrayList<>(cliqCommands);
    this.kConnect = kConnect;
  }

  /**
   * @return An unmodifiable view of the command list.
   */
  public List<CommandFrame> getCliqCommands() {
    return Collections.unmodifiableList(cliqCommands);
  }

  /**
   * @return The {@link HttpResponseCode}.
   */
  public HttpResponseCode getHttpResponseCode() {
    return httpResponseCode;
  }

  /**
   * @return The session id.
   */
  public String getSessionId() {
    return sessionId;
  }

  /**
   * This changes equals and hashCode, so call it only before the response is stored in a hashed
   * collection.
   */
  protected void setHttpResponseCode(HttpResponseCode httpResponseCode) {
    this.httpResponseCode = httpResponseCode;
  }

  @Override
  public boolean equals(Object o) {

    if (this == o) {
      return true;
    }
    if (o == null || RpResponse.class != o.getClass()) {
      return false;
    }

    RpResponse response = (RpResponse) o;
    // kConnect is left out of equals and hashCode, so responses that differ only in connect info
    // are equal.
    return httpResponseCode == response.httpResponseCode
        && sessionId.equals(response.sessionId)
        && cliqCommands.equals(response.cliqCommands);
  }

  @Override
  public int hashCode() {

    int result = httpResponseCode.hashCode();
    result = 31 * result + sessionId.hashCode();
    result = 31 * result + cliqCommands.hashCode();
    return result;
  }

  @Override
  public String toString() {
    return "RpResponse{"
        + "httpResponseCode=" + httpResponseCode
        + ", sessionId='" + sessionId + '\''
        + ", cliqCommands=" + cliqCommands
        + ", kConnect=" + kConnect
        + '}';
  }
}
