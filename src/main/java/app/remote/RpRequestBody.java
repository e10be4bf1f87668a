package app.remote;

import g.b0;
import g.g0;

import java.util.Arrays;

/**
 * Plain-text request body of a http request, encoded with the given charset.
 */
class RpRequestBody extends g0 {

  private final byte[] bodyBytes;
  private final String contentType;

  RpRequestBody(byte[] bytes, String charSetName) {
    // The array is copied, so later changes to the caller's array do not change the bytes sent or
    // the reported length.
    bodyBytes = Arrays.copyOf(bytes, bytes.length);
    contentType = buildContentType(charSetName);
  }

  private static String buildContentType(String charSetName) {
    // For example, "US-ASCII" gives "text/plain; charset=US-ASCII".
    return String.format("text/plain; charset=%s", charSetName);
  }

  @Override
  public long a() {
    // The reported length always matches the bytes written below.
    return bodyBytes.length;
  }

  @Override
  public b0 b() {
    return b0.h(contentType);
  }

  @Override
  public void h(h.f_2 sink) {
    sink.d0(bodyBytes);
  }
}
