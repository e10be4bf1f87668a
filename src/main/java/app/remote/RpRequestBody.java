/*
 * Wraps a fixed byte array as an OkHttp request body whose text/plain content type names the
 * charset, for example US-ASCII when RpStringConverter creates it.
 */
package app.remote;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

import java.io.IOException;

import java.util.Arrays;

/**
 * Plain-text request body of a http request, encoded with the given charset.
 */
class RpRequestBody extends RequestBody {

  private final byte[] bodyBytes;
  private final String contentType;

  RpRequestBody(byte[] bytes, String charSetName) {
    // The bytes are copied so that later changes to the caller's array cannot alter the body or
    // make it disagree with contentLength.
    bodyBytes = Arrays.copyOf(bytes, bytes.length);
    contentType = buildContentType(charSetName);
  }

  private static String buildContentType(String charSetName) {
    return String.format("text/plain; charset=%s", charSetName);
  }

  @Override
  public long contentLength() {
    // A known length lets OkHttp send a Content-Length header instead of using chunked encoding.
    return bodyBytes.length;
  }

  @Override
  public MediaType contentType() {
    return MediaType.parse(contentType);
  }

  @Override
  public void writeTo(BufferedSink sink) throws IOException {
    sink.write(bodyBytes);
  }
}
