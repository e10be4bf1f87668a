package com.assaabloy.stg.cliq.go.android.backend.remoteprogramming;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

/**
 * Plain text converters for the remote programming server, registered before the JSON converter.
 */
class RpConverterFactory extends Converter.Factory {

    private static final Charset usAsciiCharset = StandardCharsets.US_ASCII;

    /**
     * Every request body is converted by the same US-ASCII text converter.
     */
    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        return new RpRequestBodyConverter<>(usAsciiCharset);
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Returning null for other types lets the next converter, the JSON one, handle them, for
        // example RpDiscoveryResponse.
        if (RpResponse.class.equals(type)) {
            return new RpResponseBodyConverter(usAsciiCharset);
        }
        return null;
    }
}
