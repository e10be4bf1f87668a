/*
 * Converts a text reply into an RpResponse. It reads the whole body as text, then pulls out three
 * parts by marker: sessionId=, commands= and kConnect=, with parts separated by '&'. The text is
 * decoded with the charset named in the body's content type, or otherwise with the charset given
 * at construction. A missing session id is an error, while missing commands or kConnect give empty
 * values. The static parse methods work on any string, independent of an instance.
 */
package com.assaabloy.stg.cliq.go.android.backend.remoteprogramming;

import com.assaabloy.stg.cliq.android.common.util.ByteUtil;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.apache.commons.lang3.Validate;

import retrofit2.Converter;

class RpResponseBodyConverter implements Converter<ResponseBody, RpResponse> {

    /**
     * Package-visible copies of the markers and delimiters so that tests can build matching
     * messages. The private fields below read from them, which keeps both in step.
     */
    static final class CallFromTestsOnly {
        static final String SESSION_ID_MARKER = "sessionId=";
        static final String COMMANDS_MARKER = "commands=";
        static final String K_CONNECT_MARKER = "kConnect=";
        static final String COMMAND_DELIMITER = ";";
        static final char MESSAGE_PART_DELIMITER = '&';

        private CallFromTestsOnly() {
        }
    }


    public static final String TAG = "RpResponseBodyConverter";

    /**
     * Characters read per call in readFromBody; this bounds the chunk size only, not the message
     * length.
     */
    private static final int BUFFER_SIZE = 20;
    private static final int END_OF_READER = -1;

    private static final String SESSION_ID_MARKER = CallFromTestsOnly.SESSION_ID_MARKER;
    private static final String COMMANDS_MARKER = CallFromTestsOnly.COMMANDS_MARKER;
    private static final String K_CONNECT_MARKER = CallFromTestsOnly.K_CONNECT_MARKER;
    private static final String COMMAND_DELIMITER = CallFromTestsOnly.COMMAND_DELIMITER;
    private static final char MESSAGE_PART_DELIMITER = CallFromTestsOnly.MESSAGE_PART_DELIMITER;

    private final Logger logger = new Logger(this, TAG);

    private final Charset charset;


    RpResponseBodyConverter(Charset charset) {
        Validate.notNull(charset);
        this.charset = charset;
    }


    static String parseSessionId(String rawMessage) throws IOException {
        // indexOf matches the first occurrence of the marker anywhere in the text, not only at the
        // start of a part.
        int sessionIdMarkerStart = rawMessage.indexOf(SESSION_ID_MARKER);
        if (sessionIdMarkerStart < 0) {
            throw new IOException("Couldn't find sessionId.");
        }
        int sessionIdStart = sessionIdMarkerStart + SESSION_ID_MARKER.length();
        // The value runs from just after the marker to the next '&', so
        // "sessionId=ab12&commands=x" gives "ab12". "sessionId=&..." yields an empty string, not
        // an error.
        int sessionIdEnd = rawMessage.indexOf(MESSAGE_PART_DELIMITER, sessionIdStart);

        if (sessionIdEnd < 0) {
            // Assume sessionId is last part of message
            return rawMessage.substring(sessionIdStart);
        } else {
            return rawMessage.substring(sessionIdStart, sessionIdEnd);
        }
    }


    static List<String> parseCommands(String rawMessage) {
        int commandsMarkerStart = rawMessage.indexOf(COMMANDS_MARKER);
        if (commandsMarkerStart < 0) {
            // A missing commands part means no commands, unlike a missing session id, which
            // throws.
            return new ArrayList<>(0);
        }
        int commandsStart = commandsMarkerStart + COMMANDS_MARKER.length();
        int commandsEnd = rawMessage.indexOf(MESSAGE_PART_DELIMITER, commandsStart);

        String jointCommands;
        if (commandsEnd < 0) {
            // Assume commands is last part of message
            jointCommands = rawMessage.substring(commandsStart);
        } else {
            jointCommands = rawMessage.substring(commandsStart, commandsEnd);
        }

        // Example: "commands=a;;b;&kConnect=..." gives the joint text "a;;b;", which ends up as
        // [a, b].
        return splitCommands(jointCommands);
    }


    static byte[] parsekConnect(String rawMessage) {
        int kConnectMarkerStart = rawMessage.indexOf(K_CONNECT_MARKER);
        // Without the marker an empty array is returned, the same value a status-only RpResponse
        // holds.
        if (kConnectMarkerStart < 0) {
            return new byte[]{};
        }
        int kConnectStart = kConnectMarkerStart + K_CONNECT_MARKER.length();
        int kConnectEnd = rawMessage.indexOf(MESSAGE_PART_DELIMITER, kConnectStart);

        byte[] kConnect;
        // The text after the marker, up to the next '&' or the end of the message, is passed to
        // ByteUtil.toByteArray as is.
        if (kConnectEnd < 0) {
            // Assume kConnect is last part of message
            kConnect = ByteUtil.toByteArray(rawMessage.substring(kConnectStart));
        } else {
            kConnect = ByteUtil.toByteArray(rawMessage.substring(kConnectStart, kConnectEnd));
        }

        return kConnect;
    }


    private static List<String> splitCommands(String commandsString) {
        // split drops trailing empty strings but keeps inner ones, so "a;;b;" gives [a, "", b],
        // and an empty input gives one empty string.
        List<String> commands = Arrays.asList(commandsString.split(COMMAND_DELIMITER));
        return removeEmptyCommands(commands);
    }


    private static List<String> removeEmptyCommands(List<String> commands) {
        // The filter removes the empty entries that split keeps, so [a, "", b] becomes [a, b] and
        // an empty commands part becomes an empty list.
        return (List<String>) CollectionUtils.select(commands, new Predicate<String>() {

            @Override
            public boolean evaluate(String command) {
                return !command.isEmpty();
            }
        });
    }


    private static InputStream getInputStream(ResponseBody body) throws IOException {
        InputStream inputStream = body.byteStream();
        if (inputStream == null) {
            throw new IOException("Input stream in body was null.");
        }
        return inputStream;
    }


    @Override
    public RpResponse convert(ResponseBody body) throws IOException {
        logger.debug(String.format("convert(body=[%s])", body));
        if (body == null) {
            throw new IOException("Body was null.");
        }
        String rawMessage = readFromBody(body);
        // Arguments are evaluated left to right, so parseSessionId throws before any other parsing
        // when no session id is present.
        return new RpResponse(parseSessionId(rawMessage), parseCommands(rawMessage), parsekConnect(rawMessage));
    }


    private String readFromBody(ResponseBody body) throws IOException {
        StringBuilder result = new StringBuilder();
        // Try-with-resources closes the reader, and with it the body's stream, even when a read
        // throws.
        try (InputStreamReader inputStreamReader = new InputStreamReader(getInputStream(body), getCharset(body))) {
            char[] buffer = new char[BUFFER_SIZE];
            int numReadChars = inputStreamReader.read(buffer);

            // read returns -1 only at end of stream. Each pass appends just the numReadChars
            // actually filled, because the rest of the buffer may still hold earlier characters.
            while (numReadChars != END_OF_READER) {
                result.append(String.valueOf(buffer, 0, numReadChars));
                numReadChars = inputStreamReader.read(buffer);
            }
        }
        return result.toString();
    }


    private String getCharset(ResponseBody body) {
        MediaType contentType = body.contentType();
        // "text/plain; charset=ISO-8859-1" decodes with ISO-8859-1. A plain "text/plain", or no
        // content type at all, falls back to the constructor's charset.
        return (contentType != null && contentType.charset() != null) ? contentType.charset().name() : charset.name();
    }
}
