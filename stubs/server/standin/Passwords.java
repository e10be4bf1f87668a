package standin;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Properties;

/**
 * The passwords chosen at enrollment, per account, kept for login. They are stored as salted
 * SHA-256 hashes in a file in the state folder, so a certificate enrolled in an earlier run still
 * logs in after a restart.
 */
final class Passwords {

    private final Path file;
    private final Properties hashes = new Properties();

    Passwords(final Path file) throws IOException {
        this.file = file;
        if (Files.isRegularFile(file)) {
            try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                hashes.load(reader);
            }
        }
    }

    synchronized boolean has(final String accountId) {
        return hashes.containsKey(accountId);
    }

    synchronized void set(final String accountId, final String password) throws IOException {
        hashes.setProperty(accountId, hash(accountId, password));
        Files.createDirectories(file.toAbsolutePath().getParent());
        try (Writer writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            hashes.store(writer, "Stand-in servers: password hashes per account id (test data)");
        }
    }

    synchronized boolean matches(final String accountId, final String password) {
        final String stored = hashes.getProperty(accountId);
        return stored != null && password != null && stored.equals(hash(accountId, password));
    }

    private static String hash(final String accountId, final String password) {
        try {
            final MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(accountId.getBytes(StandardCharsets.UTF_8));
            digest.update((byte) 0);
            return HexFormat.of().formatHex(digest.digest(password.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
