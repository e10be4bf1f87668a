package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Remote programming server (E18-E20), a plain stand-in for the server that programs keys. For
 * a key whose desired state (validity, schedule, cylinder list) differs from its programmed one it
 * opens a session and sends command frames; when the key answers every frame with EXECUTED (or
 * NO_CHANGE) it marks the key's programmed state equal to the desired one in the administration
 * data. 204 when there is nothing to program.
 */
final class RemoteProgrammingServer extends Http {

    static final int MIN_API_VERSION = 1;
    static final int MAX_API_VERSION = 1;

    private static final String ALWAYS = "2000-01-01/2178-12-31";
    private static final Pattern DATE = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})(?:T(\\d{2}):(\\d{2}))?");
    private static final Pattern INTERVAL = Pattern.compile("R/-W-([1-7-])T(\\d{2}):(\\d{2})/T(\\d{2}):(\\d{2})");

    private static final class Session {
        final String id;
        final Data.SystemData system;
        final String keyUuid;
        final int gr;
        final int uid;
        /** The desired state at the start, which becomes the programmed one on success. */
        final String desiredValidity;
        final JsonArray desiredSchedule;
        final Deque<byte[]> pending = new ArrayDeque<>();
        int maxCommands;
        int sentInRound;

        Session(final String id, final Data.SystemData system, final String keyUuid, final int gr, final int uid,
                final String desiredValidity, final JsonArray desiredSchedule) {
            this.id = id;
            this.system = system;
            this.keyUuid = keyUuid;
            this.gr = gr;
            this.uid = uid;
            this.desiredValidity = desiredValidity;
            this.desiredSchedule = desiredSchedule;
        }
    }

    private final Data data;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new HashMap<>();

    RemoteProgrammingServer(final Data data) {
        super("remote");
        this.data = data;
    }

    @Override
    void handle(final HttpExchange exchange, final String method, final List<String> path) throws IOException {
        if ("GET".equals(method) && matches(path, "remote", "public", "version")) {
            final JsonObject version = new JsonObject();
            version.addProperty("minApiVersion", MIN_API_VERSION);
            version.addProperty("maxApiVersion", MAX_API_VERSION);
            sendJson(exchange, 200, version);
        } else if ("GET".equals(method) && matches(path, "remote", "public", "programming", "*", "*", "*", "*", "*", "session")) {
            startSession(exchange, path);
        } else if ("POST".equals(method)
                && matches(path, "remote", "public", "programming", "*", "*", "*", "*", "*", "session", "*", "responses")) {
            takeResponses(exchange, path);
        } else {
            sendEmpty(exchange, 404);
        }
    }

    private void startSession(final HttpExchange exchange, final List<String> path) throws IOException {
        final Data.SystemData system = data.findSystem(parseInt(path.get(3)), path.get(4).trim());
        final int gr = parseInt(path.get(6));
        final int uid = parseInt(path.get(7));
        final String maxCommandsText = query(exchange, "maxCommands");
        final int maxCommands = maxCommandsText == null ? 100 : Math.max(1, parseInt(maxCommandsText));
        if (system == null) {
            sendEmpty(exchange, 404);
            return;
        }
        final Session session;
        synchronized (data) {
            final JsonObject key = system.findKey(gr, uid);
            if (key == null) {
                log("no key gr=%d uid=%d in %s", gr, uid, system.id());
                sendEmpty(exchange, 404);
                return;
            }
            final List<byte[]> commands = commandsFor(system, key);
            if (commands.isEmpty()) {
                log("key %s is up to date", key.get("uuid").getAsString());
                sendEmpty(exchange, 204);
                return;
            }
            final byte[] idBytes = new byte[8];
            random.nextBytes(idBytes);
            session = new Session(HexFormat.of().formatHex(idBytes), system, key.get("uuid").getAsString(), gr, uid,
                    key.getAsJsonObject("validity").get("desiredInterval").getAsString(),
                    key.getAsJsonObject("schedule").getAsJsonArray("desiredIntervals").deepCopy());
            session.pending.addAll(commands);
            session.maxCommands = maxCommands;
        }
        synchronized (this) {
            sessions.put(session.id, session);
        }
        log("session %s for key %s: %d commands", session.id, session.keyUuid, session.pending.size());
        sendText(exchange, 200, nextRound(session));
    }

    private void takeResponses(final HttpExchange exchange, final List<String> path) throws IOException {
        final String body = readBody(exchange, StandardCharsets.US_ASCII);
        final Session session;
        synchronized (this) {
            session = sessions.get(path.get(9));
        }
        if (session == null || session.system != data.findSystem(parseInt(path.get(3)), path.get(4).trim())
                || session.gr != parseInt(path.get(6)) || session.uid != parseInt(path.get(7))) {
            sendEmpty(exchange, 404);
            return;
        }
        final List<Frames.Response> responses = new ArrayList<>();
        final int start = body.indexOf("responses=");
        if (start >= 0) {
            String value = body.substring(start + "responses=".length());
            final int end = value.indexOf('&');
            if (end >= 0) {
                value = value.substring(0, end);
            }
            for (final String hex : value.split(";")) {
                if (!hex.trim().isEmpty()) {
                    try {
                        responses.add(Frames.Response.parse(hex));
                    } catch (IllegalArgumentException e) {
                        throw new BadRequest(e.getMessage());
                    }
                }
            }
        }
        if (responses.size() != session.sentInRound) {
            throw new BadRequest("Expected " + session.sentInRound + " responses, got " + responses.size());
        }
        for (final Frames.Response response : responses) {
            if (!response.tookEffect()) {
                log("session %s: key answered 0x%02X, programming failed", session.id, response.code);
                synchronized (this) {
                    sessions.remove(session.id);
                }
                sendEmpty(exchange, 409);
                return;
            }
        }
        if (!session.pending.isEmpty()) {
            sendText(exchange, 201, nextRound(session));
            return;
        }
        synchronized (this) {
            sessions.remove(session.id);
        }
        markProgrammed(session);
        sendText(exchange, 201, "sessionId=" + session.id + "&commands=");
    }

    private static String nextRound(final Session session) {
        final StringBuilder text = new StringBuilder("sessionId=").append(session.id).append("&commands=");
        int count = 0;
        while (count < session.maxCommands && !session.pending.isEmpty()) {
            if (count > 0) {
                text.append(';');
            }
            text.append(Frames.toHex(session.pending.removeFirst()));
            count++;
        }
        session.sentInRound = count;
        return text.toString();
    }

    private void markProgrammed(final Session session) {
        synchronized (data) {
            final JsonObject key = session.system.keys.get(session.keyUuid);
            if (key == null) {
                return;
            }
            final JsonObject updated = key.deepCopy();
            updated.getAsJsonObject("validity").addProperty("programmedInterval", session.desiredValidity);
            updated.getAsJsonObject("schedule").add("programmedIntervals", session.desiredSchedule.deepCopy());
            final JsonArray authorizations = updated.getAsJsonArray("authorizations");
            for (final Iterator<JsonElement> it = authorizations.iterator(); it.hasNext(); ) {
                final JsonObject entry = it.next().getAsJsonObject();
                final String state = entry.get("state").getAsString();
                if ("REMOVED".equals(state)) {
                    it.remove();
                } else if ("ADDED".equals(state)) {
                    entry.addProperty("state", "CURRENT");
                }
            }
            updated.addProperty("version", Data.nextVersion(key.get("version")));
            session.system.keys.put(session.keyUuid, updated);
            log("key %s programmed (version %s)", session.keyUuid, updated.get("version").getAsString());
        }
    }

    /**
     * The frames that bring the key from its programmed to its desired state; empty when they
     * are equal.
     */
    private static List<byte[]> commandsFor(final Data.SystemData system, final JsonObject key) {
        final List<byte[]> commands = new ArrayList<>();
        int sequence = 0;

        final JsonObject validity = key.getAsJsonObject("validity");
        final String desiredValidity = validity.get("desiredInterval").getAsString();
        if (!desiredValidity.equals(validity.get("programmedInterval").getAsString())) {
            commands.add(Frames.command(sequence++, Frames.WR_EXP_TIME, validityPayload(desiredValidity)));
        }

        final JsonObject schedule = key.getAsJsonObject("schedule");
        final List<String> programmed = strings(schedule.getAsJsonArray("programmedIntervals"));
        final List<String> desired = strings(schedule.getAsJsonArray("desiredIntervals"));
        if (!sorted(programmed).equals(sorted(desired))) {
            commands.add(Frames.command(sequence++, Frames.SET_SCHED, schedulePayload(desired)));
        }

        for (final JsonElement element : key.getAsJsonArray("authorizations")) {
            final JsonObject entry = element.getAsJsonObject();
            final String state = entry.get("state").getAsString();
            if ("ADDED".equals(state) || "REMOVED".equals(state)) {
                final JsonObject cylinder = system.cylinders.get(entry.get("cylinderUuid").getAsString());
                commands.add(Frames.command(sequence++, "ADDED".equals(state) ? Frames.ADD_L : Frames.DEL_L,
                        cylinderPayload(cylinder)));
            }
        }
        return commands;
    }

    /**
     * Start and end as year-2000, month, day, hour, minute; all zero for always valid (no
     * limits).
     */
    private static byte[] validityPayload(final String interval) {
        final byte[] payload = new byte[10];
        if (ALWAYS.equals(interval)) {
            return payload;
        }
        final String[] parts = interval.split("/");
        writeDate(payload, 0, parts[0], false);
        writeDate(payload, 5, parts.length > 1 ? parts[1] : parts[0], true);
        return payload;
    }

    private static void writeDate(final byte[] payload, final int offset, final String text, final boolean end) {
        final Matcher matcher = DATE.matcher(text);
        if (!matcher.find()) {
            return;
        }
        payload[offset] = (byte) (Integer.parseInt(matcher.group(1)) - 2000);
        payload[offset + 1] = (byte) Integer.parseInt(matcher.group(2));
        payload[offset + 2] = (byte) Integer.parseInt(matcher.group(3));
        payload[offset + 3] = (byte) (matcher.group(4) != null ? Integer.parseInt(matcher.group(4)) : end ? 23 : 0);
        payload[offset + 4] = (byte) (matcher.group(5) != null ? Integer.parseInt(matcher.group(5)) : end ? 59 : 0);
    }

    /**
     * Per interval: weekday (0 = every day), start hour, minute, end hour, minute. Five zero bytes
     * switch the schedule off.
     */
    private static byte[] schedulePayload(final List<String> intervals) {
        final ByteArrayOutputStream payload = new ByteArrayOutputStream();
        for (final String interval : intervals) {
            final Matcher matcher = INTERVAL.matcher(interval);
            if (matcher.matches() && payload.size() + 5 <= 255) {
                payload.write("-".equals(matcher.group(1)) ? 0 : Integer.parseInt(matcher.group(1)));
                for (int group = 2; group <= 5; group++) {
                    payload.write(Integer.parseInt(matcher.group(group)));
                }
            }
        }
        if (payload.size() == 0) {
            return new byte[5];
        }
        return payload.toByteArray();
    }

    /**
     * The cylinder's group and 32-bit uid; zeros for a cylinder the system does not hold.
     */
    private static byte[] cylinderPayload(final JsonObject cylinder) {
        int gr = 0;
        int uid = 0;
        if (cylinder != null) {
            final JsonObject identity = cylinder.getAsJsonObject("cliqIdentity");
            gr = identity.get("gr").getAsInt();
            uid = identity.get("uid").getAsInt();
        }
        return new byte[]{(byte) gr, (byte) (uid >>> 24), (byte) (uid >>> 16), (byte) (uid >>> 8), (byte) uid};
    }

    private static List<String> strings(final JsonArray array) {
        final List<String> strings = new ArrayList<>();
        if (array != null) {
            array.forEach(element -> strings.add(element.getAsString()));
        }
        return strings;
    }

    private static List<String> sorted(final List<String> list) {
        final List<String> copy = new ArrayList<>(list);
        copy.sort(null);
        return copy;
    }
}
