/*
 * Supplies Retrofit converters that encode every request body as US-ASCII plain text and decode
 * RpResponse bodies with CliqResponseConverter.
 */
package app.remote;

import client.backend.StringConverterFactory;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

class RpConverterFactory extends StringConverterFactory {

  private static final Charset usAsciiCharset = StandardCharsets.US_ASCII;

  @Override
  public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
    // The type and annotations are ignored, so every request body that Retrofit routes through
    // this factory goes to the string converter.
    return new RpStringConverter(usAsciiCharset);
  }

  @Override
  public Converter<ResponseBody, RpResponse> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
    // Returning null makes Retrofit try the next registered factory, so in
    // RpConnection.createClient an RpDiscovery body falls through to the Gson converter that is
    // added after this one.
    if (RpResponse.class.equals(type)) {
      return new CliqResponseConverter(usAsciiCharset);
    }
    return null;
  }
}
