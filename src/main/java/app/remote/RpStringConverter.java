package app.remote;

import okhttp3.RequestBody;

import retrofit2.Converter;

import java.nio.charset.Charset;

/**
 * Converts a {@link String} to a {@link RequestBody} request body using the given charset.
 */
class RpStringConverter implements Converter<String, RequestBody> {

  private final Charset charset;

  RpStringConverter(Charset charset) {
    this.charset = charset;
  }

  @Override
  public RequestBody convert(String value) {

    // Characters the charset cannot encode are replaced rather than raising an error. For US-ASCII
    // they become '?'.
    byte[] bytes = value.getBytes(charset);
    return new RpRequestBody(bytes, charset.name());
  }
}
