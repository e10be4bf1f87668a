package app.remote;

import g.g0;

import java.nio.charset.Charset;

/**
 * Converts a {@link String} to a {@link g0} request body using the given charset.
 */
class RpStringConverter implements j.h_2<String, g0> {

  private final Charset charset;

  RpStringConverter(Charset charset) {
    this.charset = charset;
  }

  @Override
  public g0 a(String value) {

    // Characters the charset cannot encode are replaced rather than raising an error. For US-ASCII
    // they become '?'.
    byte[] bytes = value.getBytes(charset);
    return new RpRequestBody(bytes, charset.name());
  }
}
