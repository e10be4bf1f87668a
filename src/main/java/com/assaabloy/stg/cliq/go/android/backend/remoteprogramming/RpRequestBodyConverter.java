/*
 * Retrofit converter that turns a String request argument into an RpRequestBody encoded with the
 * configured charset.
 */
package com.assaabloy.stg.cliq.go.android.backend.remoteprogramming;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.RequestBody;

import org.apache.commons.lang3.Validate;

import retrofit2.Converter;

class RpRequestBodyConverter<T> implements Converter<T, RequestBody> {

    public static final String TAG = "RpRequestBodyConverter";

    private final Charset charset;


    RpRequestBodyConverter(Charset charset) {
        Validate.notNull(charset);
        this.charset = charset;
    }


    @Override
    public RequestBody convert(T object) throws IOException {
        Validate.notNull(object);
        // A non-String argument fails here with IllegalArgumentException instead of being encoded.
        Validate.isInstanceOf(String.class, object);

        String message = (String) object;

        byte[] bytes = message.getBytes(charset);
        // The charset's own name labels the content type, so the declared charset matches the one
        // used for getBytes.
        return new RpRequestBody(bytes, charset.name());
    }
}
