package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Enrollment server (E2-E6). The steps must come in order: activation code (E2), method selection
 * (E3, "sends" a one-time code by writing it to the log and the OTP file), the code (E4) and
 * then the certificate request with the password (E6), which this server signs with its CA.
 */
final class EnrollmentServer extends Http {

    static final int OTP_TRIES = 3;
    static final Duration OTP_LIFETIME = Duration.ofMinutes(10);
    static final int CERTIFICATE_VALID_DAYS = 365;

    private enum Stage { ACTIVATED, OTP_SENT, OTP_ACCEPTED, ENROLLED }

    private static final class Enrollment {
        Stage stage = Stage.ACTIVATED;
        String otp;
        int triesLeft;
        Instant otpExpiry;
    }

    private final Data data;
    private final Pki pki;
    private final Passwords passwords;
    private final Path otpFile;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Enrollment> enrollments = new HashMap<>();
    private final Map<String, String> lastOtps = new HashMap<>();

    EnrollmentServer(final Data data, final Pki pki, final Passwords passwords, final Path otpFile) {
        super("enrollment");
        this.data = data;
        this.pki = pki;
        this.passwords = passwords;
        this.otpFile = otpFile;
    }

    /**
     * The last one-time code sent for the account, or null.
     */
    synchronized String lastOtp(final String accountId) {
        return lastOtps.get(accountId);
    }

    @Override
    void handle(final HttpExchange exchange, final String method, final List<String> path) throws IOException {
        if ("GET".equals(method) && matches(path, "com", "enrollment", "init", "*")) {
            activate(exchange, path.get(3));
        } else if ("GET".equals(method) && matches(path, "com", "enrollment", "accounts", "*", "method-selection", "*")) {
            selectMethod(exchange, path.get(3), path.get(5));
        } else if ("POST".equals(method) && matches(path, "com", "enrollment", "accounts", "*", "otp")) {
            checkOtp(exchange, path.get(3));
        } else if ("POST".equals(method) && matches(path, "com", "enrollment", "accounts", "*", "send-csr-and-pin")) {
            signCsr(exchange, path.get(3));
        } else if ("POST".equals(method) && matches(path, "com", "enrollment", "accounts", "*", "key", "converse")) {
            // Declared by the app but never called; the stand-in has no key conversation.
            sendEmpty(exchange, 501);
        } else {
            sendEmpty(exchange, 404);
        }
    }

    private void activate(final HttpExchange exchange, final String code) throws IOException {
        final String[] tokens = code.trim().split(":", -1);
        Data.Account account = null;
        if (tokens.length == 3) {
            try {
                account = data.findAccountByActivationCode(Integer.parseInt(tokens[0].trim()), tokens[1].trim(), tokens[2]);
            } catch (NumberFormatException e) {
                account = null;
            }
        }
        if (account == null) {
            log("unknown activation code '%s'", code);
            sendEmpty(exchange, 403);
            return;
        }
        synchronized (this) {
            enrollments.put(account.accountId, new Enrollment());
        }
        final JsonObject response = new JsonObject();
        final JsonArray methods = new JsonArray();
        account.enrollmentMethods.forEach(methods::add);
        response.add("enrollmentMethods", methods);
        response.addProperty("accountId", account.accountId);
        sendJson(exchange, 200, response);
    }

    private void selectMethod(final HttpExchange exchange, final String accountId, final String method) throws IOException {
        final Data.Account account = data.accountsById.get(accountId);
        if (account == null) {
            sendEmpty(exchange, 404);
            return;
        }
        if (!account.enrollmentMethods.contains(method)) {
            log("method %s is not offered to account %s", method, accountId);
            sendEmpty(exchange, 400);
            return;
        }
        final String otp;
        synchronized (this) {
            final Enrollment enrollment = enrollments.get(accountId);
            if (enrollment == null) {
                sendEmpty(exchange, 412);
                return;
            }
            otp = String.format(Locale.ROOT, "%06d", random.nextInt(1_000_000));
            enrollment.stage = Stage.OTP_SENT;
            enrollment.otp = otp;
            enrollment.triesLeft = OTP_TRIES;
            enrollment.otpExpiry = Instant.now().plus(OTP_LIFETIME);
            lastOtps.put(accountId, otp);
        }
        final String line = String.format(Locale.ROOT, "%s account=%s user=%s method=%s otp=%s%n",
                Instant.now(), accountId, account.userId, method, otp);
        log("one-time code for %s (%s) by %s: %s (also in %s)", account.userId, accountId, method, otp, otpFile.toAbsolutePath());
        Files.createDirectories(otpFile.toAbsolutePath().getParent());
        Files.writeString(otpFile, line, StandardCharsets.UTF_8, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        sendEmpty(exchange, 200);
    }

    private void checkOtp(final HttpExchange exchange, final String accountId) throws IOException {
        final JsonObject body = readJsonObject(exchange);
        final JsonElement otpElement = body.get("otp");
        final String otp = otpElement == null || otpElement.isJsonNull() ? "" : otpElement.getAsString().trim();
        if (!data.accountsById.containsKey(accountId)) {
            sendEmpty(exchange, 404);
            return;
        }
        final int code;
        synchronized (this) {
            final Enrollment enrollment = enrollments.get(accountId);
            if (enrollment == null || enrollment.stage != Stage.OTP_SENT || Instant.now().isAfter(enrollment.otpExpiry)) {
                code = 412;
            } else if (enrollment.triesLeft <= 0) {
                code = 403;
            } else if (enrollment.otp.equals(otp)) {
                enrollment.stage = Stage.OTP_ACCEPTED;
                code = 200;
            } else {
                enrollment.triesLeft--;
                code = enrollment.triesLeft > 0 ? 400 : 403;
                log("wrong one-time code for %s, %d tries left", accountId, enrollment.triesLeft);
            }
        }
        if (code == 200) {
            final JsonObject response = new JsonObject();
            response.addProperty("pinCodeSet", passwords.has(accountId));
            sendJson(exchange, 200, response);
        } else {
            sendEmpty(exchange, code);
        }
    }

    private void signCsr(final HttpExchange exchange, final String accountId) throws IOException {
        final JsonObject body = readJsonObject(exchange);
        final Data.Account account = data.accountsById.get(accountId);
        if (account == null) {
            sendEmpty(exchange, 404);
            return;
        }
        synchronized (this) {
            final Enrollment enrollment = enrollments.get(accountId);
            if (enrollment == null || enrollment.stage != Stage.OTP_ACCEPTED) {
                sendEmpty(exchange, 412);
                return;
            }
        }
        final String csr = stringOrNull(body.get("csrRequest"));
        final String password = stringOrNull(body.get("pinCode"));
        if (password == null || password.isEmpty()) {
            log("no password in the request for %s", accountId);
            sendEmpty(exchange, 400);
            return;
        }
        final X509Certificate certificate;
        try {
            final String organizationalUnit = account.reseller ? null : account.mksName;
            certificate = pki.signCsr(csr, account.displayName, organizationalUnit, accountId, CERTIFICATE_VALID_DAYS);
        } catch (IllegalArgumentException e) {
            log("certificate request of %s refused: %s", accountId, e.getMessage());
            sendEmpty(exchange, 400);
            return;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        passwords.set(accountId, password);
        synchronized (this) {
            enrollments.get(accountId).stage = Stage.ENROLLED;
        }
        log("signed certificate for %s: %s, valid until %s", accountId,
                certificate.getSubjectX500Principal().getName(), certificate.getNotAfter().toInstant());
        final JsonObject response = new JsonObject();
        response.addProperty("signedCertificate", Pki.toPem(certificate));
        sendJson(exchange, 200, response);
    }

    private static String stringOrNull(final JsonElement element) {
        return element == null || element.isJsonNull() ? null : element.getAsString();
    }
}
