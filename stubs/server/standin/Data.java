package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The stand-in's data, read from the seed JSON file and then kept in memory: accounts (who may
 * enroll, with which activation code, for which systems) and per system its keys, cylinders and
 * audit-trail rows. Keys and cylinders are kept as the JSON objects the administration server
 * sends, so a PUT body is stored as it came and returned as the new truth.
 */
final class Data {

    static final class Account {
        final String accountId;
        final int aaCode;
        final String mksName;
        final String userId;
        final String displayName;
        final List<String> enrollmentMethods;
        final List<Long> systemIds;
        final boolean reseller;

        Account(final JsonObject json) {
            accountId = json.get("accountId").getAsString();
            final String[] code = json.get("activationCode").getAsString().split(":", -1);
            if (code.length != 3) {
                throw new IllegalArgumentException("activationCode must be '<aa>:<mks>:<userId>': " + json);
            }
            aaCode = Integer.parseInt(code[0].trim());
            mksName = code[1].trim();
            userId = code[2];
            displayName = json.get("displayName").getAsString();
            final List<String> methods = new ArrayList<>();
            for (final JsonElement method : json.getAsJsonArray("enrollmentMethods")) {
                methods.add(method.getAsString());
            }
            enrollmentMethods = Collections.unmodifiableList(methods);
            final List<Long> systems = new ArrayList<>();
            for (final JsonElement id : json.getAsJsonArray("systems")) {
                systems.add(id.getAsLong());
            }
            systemIds = Collections.unmodifiableList(systems);
            reseller = json.has("reseller") && json.get("reseller").getAsBoolean();
        }

        String activationCode() {
            return aaCode + ":" + mksName + ":" + userId;
        }
    }

    static final class SystemData {
        final long id;
        final int aaCode;
        final String mksName;
        final String displayName;
        final String timeZone;
        final Map<String, JsonObject> keys = new LinkedHashMap<>();
        final Map<String, JsonObject> cylinders = new LinkedHashMap<>();
        final List<JsonObject> auditTrails = new ArrayList<>();

        SystemData(final JsonObject json) {
            id = json.get("id").getAsLong();
            aaCode = json.get("aaCode").getAsInt();
            mksName = json.get("mksName").getAsString().trim();
            if (mksName.isEmpty() || mksName.length() > 15 || mksName.contains(":") || mksName.contains("#")) {
                throw new IllegalArgumentException("Bad MKS name: " + mksName);
            }
            displayName = json.get("displayName").getAsString();
            timeZone = json.get("timeZone").getAsString();
            for (final JsonElement key : json.getAsJsonArray("keys")) {
                final JsonObject object = key.getAsJsonObject();
                fillIdentity(object);
                keys.put(object.get("uuid").getAsString(), object);
            }
            for (final JsonElement cylinder : json.getAsJsonArray("cylinders")) {
                final JsonObject object = cylinder.getAsJsonObject();
                fillIdentity(object);
                cylinders.put(object.get("uuid").getAsString(), object);
            }
            final LocalDate today = LocalDate.now(ZoneId.of(timeZone));
            for (final JsonElement row : json.getAsJsonArray("auditTrails")) {
                final JsonObject object = row.getAsJsonObject();
                if (object.has("daysAgo")) {
                    final LocalDate day = today.minusDays(object.remove("daysAgo").getAsLong());
                    final String time = object.has("time") ? object.remove("time").getAsString() : "00:00";
                    final JsonObject dated = new JsonObject();
                    dated.addProperty("date", day + "T" + time);
                    object.entrySet().forEach(member -> dated.add(member.getKey(), member.getValue()));
                    auditTrails.add(dated);
                } else {
                    auditTrails.add(object);
                }
            }
        }

        String id() {
            return aaCode + ":" + mksName;
        }

        String paddedMksName() {
            return String.format("%-15s", mksName);
        }

        /**
         * Writes aaCode, mksName and the 15-character mksNamePadded of this system into the
         * object's cliqIdentity, in the order the app's adapter writes them.
         */
        private void fillIdentity(final JsonObject object) {
            final JsonObject identity = object.getAsJsonObject("cliqIdentity");
            final JsonObject filled = new JsonObject();
            filled.addProperty("aaCode", aaCode);
            filled.addProperty("mksName", mksName);
            filled.addProperty("mksNamePadded", paddedMksName());
            filled.add("gr", identity.get("gr"));
            filled.add("uid", identity.get("uid"));
            object.add("cliqIdentity", filled);
        }

        JsonObject findKey(final int gr, final int uid) {
            for (final JsonObject key : keys.values()) {
                final JsonObject identity = key.getAsJsonObject("cliqIdentity");
                if (identity.get("gr").getAsInt() == gr && identity.get("uid").getAsInt() == uid) {
                    return key;
                }
            }
            return null;
        }

        JsonObject toAuthorizationSystemJson() {
            final JsonObject json = new JsonObject();
            json.addProperty("id", id);
            json.addProperty("displayName", displayName);
            json.addProperty("aaCode", aaCode);
            json.addProperty("mksName", mksName);
            json.addProperty("timeZone", timeZone);
            return json;
        }
    }

    final Map<String, Account> accountsById = new LinkedHashMap<>();
    final Map<Long, SystemData> systemsById = new LinkedHashMap<>();

    static Data load(final Path seedFile) throws IOException {
        final JsonObject seed = JsonParser.parseString(Files.readString(seedFile, StandardCharsets.UTF_8)).getAsJsonObject();
        final Data data = new Data();
        for (final JsonElement system : seed.getAsJsonArray("systems")) {
            final SystemData systemData = new SystemData(system.getAsJsonObject());
            data.systemsById.put(systemData.id, systemData);
        }
        final JsonArray accounts = seed.getAsJsonArray("accounts");
        for (final JsonElement account : accounts) {
            final Account parsed = new Account(account.getAsJsonObject());
            for (final Long systemId : parsed.systemIds) {
                if (!data.systemsById.containsKey(systemId)) {
                    throw new IllegalArgumentException("Account " + parsed.accountId + " names unknown system " + systemId);
                }
            }
            data.accountsById.put(parsed.accountId, parsed);
        }
        return data;
    }

    synchronized Account findAccountByActivationCode(final int aaCode, final String mksName, final String userId) {
        for (final Account account : accountsById.values()) {
            if (account.aaCode == aaCode && account.mksName.equals(mksName) && account.userId.equals(userId)) {
                return account;
            }
        }
        return null;
    }

    synchronized SystemData findSystem(final int aaCode, final String mksName) {
        for (final SystemData system : systemsById.values()) {
            if (system.aaCode == aaCode && system.mksName.equals(mksName)) {
                return system;
            }
        }
        return null;
    }

    synchronized List<SystemData> systemsOf(final Account account) {
        final List<SystemData> systems = new ArrayList<>();
        for (final Long id : account.systemIds) {
            systems.add(systemsById.get(id));
        }
        return systems;
    }

    /**
     * The next version string: a number is counted up, anything else gets "-1" appended.
     */
    static String nextVersion(final JsonElement version) {
        if (version == null || version.isJsonNull()) {
            return "1";
        }
        final String text = version.getAsString();
        try {
            return Long.toString(Long.parseLong(text) + 1);
        } catch (NumberFormatException e) {
            return text + "-1";
        }
    }
}
