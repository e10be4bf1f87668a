/*
 * Serves the administration API under seam/resource/rest, and every request must come over HTTPS
 * with a client certificate that names a known account, else 403. Version-compatibility answers
 * 200 only for 4 and 415 otherwise. Other routes need the v4 prefix, and all but the systems list
 * name a system by aa code and MKS name that the account must hold, else 404. Login checks
 * systemId and pinCode and stores a random 32-hex-digit session for that account and system as the
 * JSESSIONID cookie, and logout drops it. Keys, cylinders and audit trails need a session used
 * within sessionIdleTime, else 401.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.IOException;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLPeerUnverifiedException;

/**
 * Administration server (E7-E17). The TLS layer asks for a client certificate issued by the
 * stand-in CA (the one enrollment signed); it names the account. Login with the account's
 * password sets a session cookie for one system; keys, cylinders and audit trails of that system
 * need the cookie (401 without a valid one).
 */
final class AdministrationServer extends Http {

    static final int API_VERSION = 4;
    static final String SESSION_COOKIE = "JSESSIONID";
    private static final String REST = "seam/resource/rest";

    private static final class Session {
        final String accountId;
        final long systemId;
        Instant lastUse = Instant.now();

        Session(final String accountId, final long systemId) {
            this.accountId = accountId;
            this.systemId = systemId;
        }
    }

    private final Data data;
    private final Passwords passwords;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Session> sessions = new HashMap<>();
    private final Duration sessionIdleTime;

    AdministrationServer(final Data data, final Passwords passwords, final Duration sessionIdleTime) {
        super("administration");
        this.data = data;
        this.passwords = passwords;
        this.sessionIdleTime = sessionIdleTime;
    }

    /**
     * Ends every session, so the next call without a new login gets 401 (session time-out).
     */
    synchronized void expireSessions() {
        sessions.clear();
    }

    @Override
    void handle(final HttpExchange exchange, final String method, final List<String> fullPath) throws IOException {
        // All paths start with seam/resource/rest.
        if (fullPath.size() < 4 || !String.join("/", fullPath.subList(0, 3)).equals(REST)) {
            sendEmpty(exchange, 404);
            return;
        }
        final List<String> path = fullPath.subList(3, fullPath.size());

        final Data.Account account = clientAccount(exchange);
        if (account == null) {
            sendEmpty(exchange, 403);
            return;
        }

        if ("GET".equals(method) && matches(path, "version-compatibility", "*")) {
            sendEmpty(exchange, parseInt(path.get(1)) == API_VERSION ? 200 : 415);
            return;
        }
        if (path.isEmpty() || !path.get(0).equals("v" + API_VERSION)) {
            sendEmpty(exchange, 404);
            return;
        }
        final List<String> v4 = path.subList(1, path.size());

        if ("GET".equals(method) && matches(v4, "systems")) {
            final JsonArray systems = new JsonArray();
            for (final Data.SystemData system : data.systemsOf(account)) {
                systems.add(system.toAuthorizationSystemJson());
            }
            sendJson(exchange, 200, systems);
            return;
        }

        // systems/{aa}/{mks}/... or reporting/systems/{aa}/{mks}/audit_trails/query
        final boolean reporting = v4.size() >= 1 && v4.get(0).equals("reporting");
        final List<String> systemPath = reporting ? v4.subList(1, v4.size()) : v4;
        if (systemPath.size() < 4 || !systemPath.get(0).equals("systems")) {
            sendEmpty(exchange, 404);
            return;
        }
        final Data.SystemData system = data.findSystem(parseInt(systemPath.get(1)), systemPath.get(2).trim());
        if (system == null || !account.systemIds.contains(system.id)) {
            sendEmpty(exchange, 404);
            return;
        }
        final List<String> rest = systemPath.subList(3, systemPath.size());

        if (!reporting && "POST".equals(method) && matches(rest, "login")) {
            login(exchange, account, system);
            return;
        }
        if (!reporting && "GET".equals(method) && matches(rest, "logout")) {
            final String sessionId = sessionCookie(exchange);
            synchronized (this) {
                sessions.remove(sessionId);
            }
            sendEmpty(exchange, 200);
            return;
        }

        if (!hasSession(exchange, account, system)) {
            sendEmpty(exchange, 401);
            return;
        }

        if (reporting) {
            if ("GET".equals(method) && matches(rest, "audit_trails", "query")) {
                auditTrails(exchange, system, query(exchange, "cylinder"));
            } else {
                sendEmpty(exchange, 404);
            }
        } else if (rest.get(0).equals("keys")) {
            collection(exchange, method, rest, system.keys);
        } else if (rest.get(0).equals("cylinders")) {
            collection(exchange, method, rest, system.cylinders);
        } else {
            sendEmpty(exchange, 404);
        }
    }

    private Data.Account clientAccount(final HttpExchange exchange) {
        if (!(exchange instanceof HttpsExchange)) {
            return null;
        }
        try {
            final Certificate[] chain = ((HttpsExchange) exchange).getSSLSession().getPeerCertificates();
            if (chain.length == 0 || !(chain[0] instanceof X509Certificate)) {
                return null;
            }
            final String accountId = Pki.accountIdOf((X509Certificate) chain[0]);
            final Data.Account account = accountId == null ? null : data.accountsById.get(accountId);
            if (account == null) {
                log("client certificate %s names no known account", ((X509Certificate) chain[0]).getSubjectX500Principal());
            }
            return account;
        } catch (SSLPeerUnverifiedException e) {
            log("no client certificate");
            return null;
        }
    }

    private void login(final HttpExchange exchange, final Data.Account account, final Data.SystemData system) throws IOException {
        final JsonObject body = readJsonObject(exchange);
        final JsonElement systemId = body.get("systemId");
        final JsonElement password = body.get("pinCode");
        if (systemId == null || systemId.isJsonNull() || !systemId.getAsString().equals(Long.toString(system.id))) {
            log("login to %s with systemId %s refused", system.id(), systemId);
            sendEmpty(exchange, 401);
            return;
        }
        if (password == null || password.isJsonNull() || !passwords.matches(account.accountId, password.getAsString())) {
            log("login of %s to %s: wrong password", account.accountId, system.id());
            sendEmpty(exchange, 401);
            return;
        }
        final byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        final String sessionId = HexFormat.of().formatHex(bytes);
        synchronized (this) {
            sessions.put(sessionId, new Session(account.accountId, system.id));
        }
        exchange.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + sessionId + "; Path=/; Secure; HttpOnly");
        sendEmpty(exchange, 200);
    }

    private static String sessionCookie(final HttpExchange exchange) {
        final List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers == null) {
            return null;
        }
        for (final String header : headers) {
            for (final String cookie : header.split(";")) {
                final String trimmed = cookie.trim();
                if (trimmed.startsWith(SESSION_COOKIE + "=")) {
                    String value = trimmed.substring(SESSION_COOKIE.length() + 1);
                    if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                        value = value.substring(1, value.length() - 1);
                    }
                    return value;
                }
            }
        }
        return null;
    }

    private synchronized boolean hasSession(final HttpExchange exchange, final Data.Account account, final Data.SystemData system) {
        final String sessionId = sessionCookie(exchange);
        final Session session = sessions.get(sessionId);
        if (session == null || !session.accountId.equals(account.accountId) || session.systemId != system.id) {
            return false;
        }
        final Instant now = Instant.now();
        if (session.lastUse.plus(sessionIdleTime).isBefore(now)) {
            log("session of %s timed out", account.accountId);
            sessions.remove(sessionId);
            return false;
        }
        session.lastUse = now;
        return true;
    }

    /**
     * GET list, GET one, PUT one of keys or cylinders. A PUT stores the body (with the version
     * counted up) and answers it.
     */
    private void collection(final HttpExchange exchange, final String method, final List<String> rest,
                            final Map<String, JsonObject> items) throws IOException {
        if ("GET".equals(method) && rest.size() == 1) {
            final JsonArray array = new JsonArray();
            synchronized (data) {
                items.values().forEach(item -> array.add(item.deepCopy()));
            }
            sendJson(exchange, 200, array);
        } else if ("GET".equals(method) && rest.size() == 2) {
            final JsonObject item;
            synchronized (data) {
                item = items.get(rest.get(1));
            }
            if (item == null) {
                sendEmpty(exchange, 404);
            } else {
                sendJson(exchange, 200, item.deepCopy());
            }
        } else if ("PUT".equals(method) && rest.size() == 2) {
            final JsonObject body = readJsonObject(exchange);
            final JsonElement uuid = body.get("uuid");
            if (uuid == null || uuid.isJsonNull() || !uuid.getAsString().equals(rest.get(1))) {
                throw new BadRequest("The body's uuid is not the one in the path.");
            }
            if (!body.has("cliqIdentity") || !body.get("cliqIdentity").isJsonObject()) {
                throw new BadRequest("The body has no cliqIdentity.");
            }
            final JsonObject stored;
            synchronized (data) {
                final JsonObject old = items.get(rest.get(1));
                if (old == null) {
                    stored = null;
                } else {
                    stored = body.deepCopy();
                    stored.addProperty("version", Data.nextVersion(old.get("version")));
                    followAssignment(old, stored);
                    items.put(rest.get(1), stored);
                }
            }
            if (stored == null) {
                sendEmpty(exchange, 404);
            } else {
                log("stored %s %s (version %s)", rest.get(0), rest.get(1), stored.get("version").getAsString());
                sendJson(exchange, 200, stored.deepCopy());
            }
        } else {
            sendEmpty(exchange, 405);
        }
    }

    /**
     * The server keeps the task state: when a PUT changes a cylinder's assignedToKeyUuid, its tasks
     * become ASSIGNED to the new key, or UNASSIGNED when the key is taken away.
     */
    private static void followAssignment(final JsonObject old, final JsonObject stored) {
        final String key = stringOf(stored, "assignedToKeyUuid");
        if (key.equals(stringOf(old, "assignedToKeyUuid")) || !(stored.get("tasks") instanceof JsonArray)) {
            return;
        }
        for (final JsonElement task : stored.getAsJsonArray("tasks")) {
            task.getAsJsonObject().addProperty("state", key.isEmpty() ? "UNASSIGNED" : "ASSIGNED");
        }
    }

    private void auditTrails(final HttpExchange exchange, final Data.SystemData system, final String cylinderUuid) throws IOException {
        final List<JsonObject> rows = new ArrayList<>();
        synchronized (data) {
            for (final JsonObject row : system.auditTrails) {
                if (cylinderUuid == null || cylinderUuid.equals(stringOf(row, "cylinderUuid"))) {
                    rows.add(row.deepCopy());
                }
            }
        }
        rows.sort(Comparator.comparing((JsonObject row) -> stringOf(row, "date")).reversed());
        final JsonArray array = new JsonArray();
        rows.forEach(array::add);
        sendJson(exchange, 200, array);
    }

    private static String stringOf(final JsonObject object, final String member) {
        final JsonElement element = object.get(member);
        return element == null || element.isJsonNull() ? "" : element.getAsString();
    }
}
