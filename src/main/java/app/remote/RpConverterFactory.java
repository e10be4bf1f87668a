package app.remote;

import client.backend.StringConverterFactory;

import g.g0;
import g.i0;

import j.u;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

class RpConverterFactory extends StringConverterFactory {

  private static final Charset usAsciiCharset = StandardCharsets.US_ASCII;

  /**
   * Every request parameter is converted to a body by the same US-ASCII text converter.
   */
  @Override
  public j.h_2<?, g0> c(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, u retrofit) {
    return new RpStringConverter(usAsciiCharset);
  }

  @Override
  public j.h_2<i0, RpResponse> d(Type type, Annotation[] annotations, u retrofit) {
    // Returning null for other types lets the next converter, the JSON one, handle them, for
    // example RpDiscovery.
    if (RpResponse.class.equals(type)) {
      return new CliqResponseConverter(usAsciiCharset);
    }
    return null;
  }
}
