package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared plumbing of the four servers: path splitting, bodies, answers and the request log.
 */
abstract class Http implements HttpHandler {

    /** Null members are written as null, so an unassigned cylinder keeps "assignedToKeyUuid":null. */
    static final Gson GSON = new GsonBuilder().serializeNulls().create();

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss.SSS");

    private final String serverName;

    Http(final String serverName) {
        this.serverName = serverName;
    }

    /**
     * Answers one request. The path is given as decoded, non-empty segments (a doubled "/" after
     * the base URL is harmless).
     */
    abstract void handle(HttpExchange exchange, String method, List<String> path) throws IOException;

    @Override
    public final void handle(final HttpExchange exchange) throws IOException {
        try {
            handle(exchange, exchange.getRequestMethod(), segments(exchange.getRequestURI().getRawPath()));
        } catch (BadRequest e) {
            log("%s %s -> 400 (%s)", exchange.getRequestMethod(), exchange.getRequestURI(), e.getMessage());
            sendEmpty(exchange, 400);
        } catch (RuntimeException e) {
            log("%s %s -> 500 (%s)", exchange.getRequestMethod(), exchange.getRequestURI(), e);
            e.printStackTrace(System.out);
            sendEmpty(exchange, 500);
        } finally {
            exchange.close();
        }
    }

    void log(final String format, final Object... args) {
        System.out.println("[standin " + LocalTime.now().format(TIME) + " " + serverName + "] " + String.format(format, args));
        System.out.flush();
    }

    void logRequest(final HttpExchange exchange, final int code) {
        log("%s %s -> %d", exchange.getRequestMethod(), exchange.getRequestURI(), code);
    }

    static List<String> segments(final String rawPath) {
        final List<String> segments = new ArrayList<>();
        for (final String segment : rawPath.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(percentDecode(segment));
            }
        }
        return segments;
    }

    /**
     * Decodes %XX escapes as UTF-8; a '+' stays a '+' (it is a path, not a form).
     */
    static String percentDecode(final String text) {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (c == '%' && i + 2 < text.length() && isHex(text.charAt(i + 1)) && isHex(text.charAt(i + 2))) {
                bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                final byte[] encoded = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                bytes.write(encoded, 0, encoded.length);
            }
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    private static boolean isHex(final char c) {
        return Character.digit(c, 16) >= 0;
    }

    /**
     * The value of a query parameter, decoded, or null.
     */
    static String query(final HttpExchange exchange, final String name) {
        final String rawQuery = exchange.getRequestURI().getRawQuery();
        if (rawQuery == null) {
            return null;
        }
        for (final String pair : rawQuery.split("&")) {
            final int equals = pair.indexOf('=');
            final String key = equals < 0 ? pair : pair.substring(0, equals);
            if (percentDecode(key).equals(name)) {
                return equals < 0 ? "" : percentDecode(pair.substring(equals + 1).replace('+', ' '));
            }
        }
        return null;
    }

    static String readBody(final HttpExchange exchange, final Charset charset) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            return new String(in.readAllBytes(), charset);
        }
    }

    static JsonObject readJsonObject(final HttpExchange exchange) throws IOException {
        final String body = readBody(exchange, StandardCharsets.UTF_8);
        try {
            final JsonElement element = JsonParser.parseString(body);
            if (!element.isJsonObject()) {
                throw new BadRequest("The body is no JSON object.");
            }
            return element.getAsJsonObject();
        } catch (JsonParseException e) {
            throw new BadRequest("The body is no JSON: " + e.getMessage());
        }
    }

    void sendJson(final HttpExchange exchange, final int code, final JsonElement json) throws IOException {
        send(exchange, code, "application/json; charset=UTF-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    void sendText(final HttpExchange exchange, final int code, final String text) throws IOException {
        send(exchange, code, "text/plain; charset=US-ASCII", text.getBytes(StandardCharsets.US_ASCII));
    }

    void sendEmpty(final HttpExchange exchange, final int code) throws IOException {
        logRequest(exchange, code);
        exchange.sendResponseHeaders(code, -1);
    }

    private void send(final HttpExchange exchange, final int code, final String contentType, final byte[] body) throws IOException {
        logRequest(exchange, code);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static boolean matches(final List<String> path, final String... pattern) {
        if (path.size() != pattern.length) {
            return false;
        }
        for (int i = 0; i < pattern.length; i++) {
            if (!"*".equals(pattern[i]) && !pattern[i].equals(path.get(i))) {
                return false;
            }
        }
        return true;
    }

    static int parseInt(final String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            throw new BadRequest("Not a number: " + text);
        }
    }

    /**
     * Thrown for a request the stand-in can't read; answered with 400.
     */
    static final class BadRequest extends RuntimeException {
        private static final long serialVersionUID = 1L;

        BadRequest(final String message) {
            super(message);
        }
    }
}
