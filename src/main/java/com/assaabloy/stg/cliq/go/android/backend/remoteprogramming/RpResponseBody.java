/*
 * OkHttp response body that serves a fixed byte array as text/plain with a given charset,
 * mirroring RpRequestBody on the reply side.
 */
package com.assaabloy.stg.cliq.go.android.backend.remoteprogramming;

import java.util.Arrays;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

import org.apache.commons.lang3.Validate;

class RpResponseBody extends ResponseBody {

    static final String MIME_TYPE_TEXT_PLAIN_W_CHARSET = "text/plain; charset=%s";

    private final byte[] messageBytes;
    private final String mimeTypeWithCharset;


    RpResponseBody(byte[] messageBytes, String charset) {
        Validate.notNull(messageBytes);
        Validate.notNull(charset);

        // Copying keeps the served content and contentLength tied to this object rather than to
        // the caller's array.
        this.messageBytes = Arrays.copyOf(messageBytes, messageBytes.length);
        this.mimeTypeWithCharset = getCalculatedMimeType(charset);
    }


    private static String getCalculatedMimeType(String charset) {
        return String.format(MIME_TYPE_TEXT_PLAIN_W_CHARSET, charset);
    }


    @Override
    public MediaType contentType() {
        return MediaType.parse(mimeTypeWithCharset);
    }


    @Override
    public long contentLength() {
        return messageBytes.length;
    }


    @Override
    public BufferedSource source() {
        // Each call returns a new Buffer filled with all the bytes, so the body can be read from
        // the start more than once.
        Buffer buff = new Buffer();
        buff.write(messageBytes);
        return buff;
    }
}
