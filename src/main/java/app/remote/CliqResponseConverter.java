/*
 * Retrofit converter that turns a response body into an RpResponse. convert reads the whole body
 * as text, using the charset from the Content-Type or the constructor default. It then takes three
 * values from the key=value&... text: the session id, a semicolon-separated list of hex command
 * frames, and an optional hex-encoded connect record. A missing session id throws IOException, a
 * missing command list yields an empty list, and a missing connect value yields null.
 */
package app.remote;

import app.platform.log.Logger;
import okhttp3.MediaType;
import okhttp3.ResponseBody;
import retrofit2.Converter;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.regex.Pattern;

class CliqResponseConverter implements Converter<ResponseBody, RpResponse> {
    private final static Pattern SEMICOLON_PATTERN = Pattern.compile(";");
    private final Charset charset;
    private final Logger logger = new Logger(this, "RpResponseBodyConverter");

    CliqResponseConverter(Charset charset) {
        this.charset = charset;
    }

    @SuppressWarnings("WeakerAccess")
    static List<app.chain.ble.CommandFrame> parseCommands(final String enc) {
        // Finds the first "commands=" anywhere in the text; its value runs to the next '&' or to
        // the end. Example: in "sessionId=ab&commands=0102;0304" the key starts at 13, the value
        // starts at 22 (13 plus the 9-character key), and the value is "0102;0304".
        final int keyIndex = enc.indexOf("commands=");
        if (keyIndex < 0) {
            return new ArrayList<>(0);
        }

        final int valuesIdx = 9 + keyIndex;
        final int nextKeyIdx = enc.indexOf('&', valuesIdx);

        final String commands;
        if (nextKeyIdx < 0) {
            commands = enc.substring(valuesIdx);
        } else {
            commands = enc.substring(valuesIdx, nextKeyIdx);
        }

        return parseCommandList(commands);
    }

    static app.chain.ble.connect.ConnectInfo parseConnect(final String enc) {
        // Same scan as parseCommands; "kConnect=" is also 9 characters long, and the value is
        // hex-decoded before ConnectInfo.parse.
        final int keyIndex = enc.indexOf("kConnect=");
        if (keyIndex < 0) {
            return null;
        }

        final int valuesIdx = 9 + keyIndex;
        final int nextKeyIdx = enc.indexOf('&', valuesIdx);

        final String kConnect;
        if (nextKeyIdx < 0) {
            kConnect = enc.substring(valuesIdx);
        } else {
            kConnect = enc.substring(valuesIdx, nextKeyIdx);
        }

        return app.chain.ble.connect.ConnectInfo.parse(app.cache.notify.ByteUtils.hexToBytes(kConnect));
    }

    private String getCharset(final ResponseBody responseBody) {
        final MediaType contentType = responseBody.contentType();
        final Charset charset;
        if (contentType != null && contentType.charset() != null) {
            // requireNonNull satisfies the nullable return type of charset(); the value was
            // checked just above.
            charset = Objects.requireNonNull(contentType.charset());
        } else {
            charset = this.charset;
        }
        return charset.name();
    }

    @SuppressWarnings("WeakerAccess")
    static String parseSessionId(final String enc) throws IOException {
        final int keyIndex = enc.indexOf("sessionId=");
        if (keyIndex < 0) {
            throw new IOException("Couldn't find sessionId.");
        }

        // 10 is the length of "sessionId=". An '&' directly after it gives an empty session id
        // rather than an error.
        final int valuesIdx = 10 + keyIndex;
        final int nextKeyIdx = enc.indexOf('&', valuesIdx);
        if (nextKeyIdx < 0) {
            return enc.substring(valuesIdx);
        } else {
            return enc.substring(valuesIdx, nextKeyIdx);
        }
    }

    private String readBody(final ResponseBody responseBody) throws IOException {
        final StringBuilder body = new StringBuilder();
        // Reads in 20-character chunks until the end of the stream. try-with-resources closes the
        // reader and with it the body's stream.
        final char[] buffer = new char[20];

        try (InputStreamReader inputStream = new InputStreamReader(responseBody.byteStream(),
                getCharset(responseBody))) {
            int length;
            while ((length = inputStream.read(buffer)) != -1) {
                body.append(String.valueOf(buffer, 0, length));
            }
        }

        return body.toString();
    }

    private static List<app.chain.ble.CommandFrame> parseCommandList(final String enc) {
        final List<app.chain.ble.CommandFrame> commandFrames = new ArrayList<>();

        // Splitting with limit 0 drops trailing empty strings, and the isEmpty check skips inner
        // empty pieces such as those from ";;". A piece that CommandFrame.tryParse rejects is
        // logged and left out, so the list can be shorter than the number of pieces.
        for (final String command : SEMICOLON_PATTERN.split(enc, 0)) {
            if (!command.isEmpty()) {
                final app.chain.ble.CommandFrame commandFrame = app.chain.ble.CommandFrame
                        .tryParse(app.cache.notify.ByteString.fromHex(command));
                if (commandFrame == null) {
                    Logger.warn("RpResponseBodyConverter",
                            "Unable to parse command " + command);
                } else {
                    commandFrames.add(commandFrame);
                }
            }
        }

        return commandFrames;
    }

    @Override
    public app.remote.RpResponse convert(final ResponseBody body) throws IOException {
        logger.debug(String.format("convert(body=[%s])", body));

        final String enc = readBody(body);

        // Arguments are evaluated left to right, so a missing session id throws before the
        // commands or the connect info are parsed.
        return new app.remote.RpResponse(parseSessionId(enc), parseCommands(enc), parseConnect(enc));
    }

}
