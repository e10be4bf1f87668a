/*
 * OkHttp request body that sends a fixed byte array as text/plain, labelled with a given charset.
 */
package com.assaabloy.stg.cliq.go.android.backend.remoteprogramming;

import java.io.IOException;
import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

import org.apache.commons.lang3.Validate;

/**
 * Plain text request body that holds its own copy of the message bytes.
 */
class RpRequestBody extends RequestBody {

    static final String MIME_TYPE_TEXT_PLAIN_W_CHARSET = "text/plain; charset=%s";

    private final byte[] messageBytes;
    private final String mimeTypeWithCharset;


    RpRequestBody(byte[] messageBytes, String charset) {
        Validate.notNull(messageBytes);
        Validate.notNull(charset);

        // The bytes are copied so that later changes to the caller's array cannot alter what is
        // sent or make it disagree with contentLength.
        this.messageBytes = Arrays.copyOf(messageBytes, messageBytes.length);
        this.mimeTypeWithCharset = getCalculatedMimeType(charset);
    }


    private static String getCalculatedMimeType(String charset) {
        // For charset "UTF-8" this yields "text/plain; charset=UTF-8"; the string is parsed again
        // on each contentType call.
        return String.format(MIME_TYPE_TEXT_PLAIN_W_CHARSET, charset);
    }


    @Override
    public MediaType contentType() {
        return MediaType.parse(mimeTypeWithCharset);
    }


    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        // The whole array is written on each call, so the body can be written more than once, for
        // example on a retry.
        sink.write(messageBytes);
    }


    @Override
    public long contentLength() throws IOException {
        // Reporting the exact length lets OkHttp send a fixed Content-Length instead of chunked
        // transfer.
        return messageBytes.length;
    }
}
