package standin;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;

/**
 * Stand-in for the four HTTPS servers the app talks to, for tests and local runs on this machine
 * only: directory service, enrollment, administration and remote programming, each on its own
 * port, all with TLS certificates from the stand-in's own CA (stubs/server/ca, test data).
 * Data comes from a seed JSON file and is kept in memory; one-time codes are written to a file.
 *
 * <pre>
 * java -cp &lt;classes&gt;:gson.jar:bcprov.jar:bcpkix.jar:bcutil.jar standin.StandIn [--name=value ...]
 *   --host=localhost        host name put into the directory entries and the server certificate
 *   --bind=localhost        address the servers listen on (this machine only)
 *   --dsPort=18443 --enrPort=18444 --cwmPort=18445 --rpPort=18446   (0 = any free port)
 *   --seed=stubs/server/seed.json  --caDir=stubs/server/ca  --stateDir=target/standin
 *   --otpFile=&lt;stateDir&gt;/otp.txt   --trustStore=&lt;stateDir&gt;/truststore.p12 (platform CAs + stand-in CA)
 *   --sessionMinutes=30     idle time after which an administration session ends (401)
 * java ... standin.StandIn --new-ca=&lt;folder&gt;   writes a new CA (cert, key, PKCS12 trust store)
 * </pre>
 * Every setting can also be given as a system property "standin.&lt;name&gt;"; arguments win.
 */
public final class StandIn {

    static final Map<String, String> DEFAULTS = new LinkedHashMap<>();

    static {
        DEFAULTS.put("host", "localhost");
        DEFAULTS.put("bind", "localhost");
        DEFAULTS.put("dsPort", "18443");
        DEFAULTS.put("enrPort", "18444");
        DEFAULTS.put("cwmPort", "18445");
        DEFAULTS.put("rpPort", "18446");
        DEFAULTS.put("seed", "stubs/server/seed.json");
        DEFAULTS.put("caDir", "stubs/server/ca");
        DEFAULTS.put("stateDir", "target/standin");
        DEFAULTS.put("otpFile", "");
        DEFAULTS.put("trustStore", "");
        DEFAULTS.put("sessionMinutes", "30");
    }

    /**
     * Base URLs of the servers as the directory entries name them (no trailing "/").
     */
    static final class Urls {
        final String directory;
        final String enrollment;
        final String administration;
        final String remoteProgramming;

        Urls(final String directory, final String enrollment, final String administration, final String remoteProgramming) {
            this.directory = directory;
            this.enrollment = enrollment;
            this.administration = administration;
            this.remoteProgramming = remoteProgramming;
        }
    }

    private final List<HttpsServer> servers = new ArrayList<>();
    private final ExecutorService executor;
    private final EnrollmentServer enrollmentServer;
    private final AdministrationServer administrationServer;
    private final Urls urls;
    private final Path otpFile;
    private final Path trustStore;

    private StandIn(final Map<String, String> settings) throws IOException, GeneralSecurityException {
        final Path seed = Paths.get(settings.get("seed"));
        final Path caDir = Paths.get(settings.get("caDir"));
        final Path stateDir = Paths.get(settings.get("stateDir"));
        otpFile = settings.get("otpFile").isEmpty() ? stateDir.resolve("otp.txt") : Paths.get(settings.get("otpFile"));
        trustStore = settings.get("trustStore").isEmpty() ? stateDir.resolve("truststore.p12") : Paths.get(settings.get("trustStore"));
        final String host = settings.get("host");
        final InetAddress bind = InetAddress.getByName(settings.get("bind"));

        final Data data = Data.load(seed);
        final Pki pki = Pki.load(caDir);
        final Passwords passwords = new Passwords(stateDir.resolve("passwords.properties"));
        final SSLContext sslContext = pki.newServerContext(host);
        pki.writeTrustStore(trustStore);
        executor = Executors.newCachedThreadPool(runnable -> {
            final Thread thread = new Thread(runnable, "standin-worker");
            thread.setDaemon(true);
            return thread;
        });

        try {
            final HttpsServer ds = bind(sslContext, bind, Integer.parseInt(settings.get("dsPort")), false);
            final HttpsServer enr = bind(sslContext, bind, Integer.parseInt(settings.get("enrPort")), false);
            final HttpsServer cwm = bind(sslContext, bind, Integer.parseInt(settings.get("cwmPort")), true);
            final HttpsServer rp = bind(sslContext, bind, Integer.parseInt(settings.get("rpPort")), false);
            urls = new Urls(url(host, ds), url(host, enr), url(host, cwm), url(host, rp));

            enrollmentServer = new EnrollmentServer(data, pki, passwords, otpFile);
            administrationServer = new AdministrationServer(data, passwords,
                    Duration.ofMinutes(Long.parseLong(settings.get("sessionMinutes"))));
            ds.createContext("/", new DirectoryServer(data, urls));
            enr.createContext("/", enrollmentServer);
            cwm.createContext("/", administrationServer);
            rp.createContext("/", new RemoteProgrammingServer(data));
        } catch (IOException | RuntimeException e) {
            stop();
            throw e;
        }
        for (final HttpsServer server : servers) {
            server.start();
        }
    }

    /**
     * Starts all four servers with the given settings ("--name=value" or "--name value") over
     * the system properties and defaults.
     */
    public static StandIn start(final String... args) throws IOException, GeneralSecurityException {
        return new StandIn(settings(args));
    }

    public static void main(final String[] args) throws Exception {
        for (final String arg : args) {
            if (arg.startsWith("--new-ca=")) {
                final Path folder = Paths.get(arg.substring("--new-ca=".length()));
                Pki.writeNewCa(folder);
                System.out.println("New stand-in CA written to " + folder.toAbsolutePath()
                        + " (copy " + Pki.CA_CERT_FILE + " into the app's assets ssl/cliq and ssl/cliqremote)");
                return;
            }
            if (arg.equals("--help") || arg.equals("-h")) {
                System.out.println("Settings (--name=value or -Dstandin.name=value), defaults: " + DEFAULTS);
                return;
            }
        }
        final StandIn standIn = start(args);
        Runtime.getRuntime().addShutdownHook(new Thread(standIn::stop, "standin-stop"));
        standIn.printSummary();
    }

    private void printSummary() {
        System.out.println("Stand-in servers are running (Ctrl-C stops them):");
        System.out.println("  directory service  " + urls.directory + "/");
        System.out.println("  enrollment         " + urls.enrollment);
        System.out.println("  administration     " + urls.administration + "  (TLS client certificate required)");
        System.out.println("  remote programming " + urls.remoteProgramming);
        System.out.println("  ports: ds=" + getDirectoryPort() + " enr=" + port(1) + " cwm=" + port(2) + " rp=" + port(3));
        System.out.println("  one-time codes go to " + otpFile.toAbsolutePath() + " and to this log");
        System.out.println("  trust store for the app's JVM: -Djavax.net.ssl.trustStore=" + trustStore.toAbsolutePath()
                + " -Djavax.net.ssl.trustStorePassword=" + Pki.TRUST_STORE_PASSWORD + " -Djavax.net.ssl.trustStoreType=PKCS12");
        System.out.println("  app setting (serverconfig.properties): directoryServiceHost="
                + urls.directory.replaceAll("^https://|:\\d+$", "") + " directoryServicePort=" + getDirectoryPort());
        System.out.flush();
    }

    public void stop() {
        for (final HttpsServer server : servers) {
            server.stop(0);
        }
        servers.clear();
        executor.shutdownNow();
    }

    /** The directory service's URL as the app's setting names it, ending in "/". */
    public String getDirectoryUrl() {
        return urls.directory + "/";
    }

    public int getDirectoryPort() {
        return port(0);
    }

    public String getEnrollmentUrl() {
        return urls.enrollment;
    }

    public String getAdministrationUrl() {
        return urls.administration;
    }

    public String getRemoteProgrammingUrl() {
        return urls.remoteProgramming;
    }

    public Path getOtpFile() {
        return otpFile;
    }

    /** The PKCS12 trust store (platform CAs + stand-in CA, password "changeit") written at start. */
    public Path getTrustStore() {
        return trustStore;
    }

    /** The last one-time code "sent" to the account, or null (the same code is in the OTP file). */
    public String lastOtp(final String accountId) {
        return enrollmentServer.lastOtp(accountId);
    }

    /** Ends all administration sessions (the app's next call gets 401, as after a time-out). */
    public void expireSessions() {
        administrationServer.expireSessions();
    }

    private int port(final int index) {
        return servers.get(index).getAddress().getPort();
    }

    private HttpsServer bind(final SSLContext sslContext, final InetAddress address, final int port,
                             final boolean clientCertificate) throws IOException {
        final HttpsServer server = HttpsServer.create(new InetSocketAddress(address, port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
            @Override
            public void configure(final HttpsParameters params) {
                final SSLParameters parameters = sslContext.getDefaultSSLParameters();
                parameters.setNeedClientAuth(clientCertificate);
                params.setSSLParameters(parameters);
            }
        });
        server.setExecutor(executor);
        servers.add(server);
        return server;
    }

    private static String url(final String host, final HttpsServer server) {
        final String name = host.contains(":") && !host.startsWith("[") ? "[" + host + "]" : host;
        return "https://" + name + ":" + server.getAddress().getPort();
    }

    static Map<String, String> settings(final String... args) {
        final Map<String, String> settings = new LinkedHashMap<>(DEFAULTS);
        for (final String name : DEFAULTS.keySet()) {
            final String value = System.getProperty("standin." + name);
            if (value != null) {
                settings.put(name, value);
            }
        }
        for (int i = 0; i < args.length; i++) {
            final String arg = args[i];
            if (!arg.startsWith("--")) {
                throw new IllegalArgumentException("Unknown argument: " + arg);
            }
            final String name;
            final String value;
            final int equals = arg.indexOf('=');
            if (equals >= 0) {
                name = arg.substring(2, equals);
                value = arg.substring(equals + 1);
            } else if (i + 1 < args.length) {
                name = arg.substring(2);
                value = args[++i];
            } else {
                throw new IllegalArgumentException("No value for " + arg);
            }
            if (!DEFAULTS.containsKey(name)) {
                throw new IllegalArgumentException("Unknown setting: " + name + " (known: " + DEFAULTS.keySet() + ")");
            }
            settings.put(name, value);
        }
        return settings;
    }
}
