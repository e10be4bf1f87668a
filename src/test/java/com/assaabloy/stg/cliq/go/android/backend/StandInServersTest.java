/*
 * Each test starts fresh StandIn servers and points the JVM trust store at their CA. It then
 * initialises the app singletons and sets the directory URL; @After resets the session, the
 * time-out listener and the properties, then stops the servers. enrollAndLogIn is the shared path:
 * it activates the code, chooses EMAIL, sends the one-time code, registers a CSR and password,
 * installs the signed certificate and logs in. The tests build on it to update a key, check
 * session expiry and program a key. await turns the remote-programming client's callbacks into a
 * blocking result. The remaining test uses up the one-time-code tries.
 */
package com.assaabloy.stg.cliq.go.android.backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.os.Handler;
import android.util.Base64;

import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliq.go.android.backend.administration.CwmConnection;
import com.assaabloy.stg.cliq.go.android.backend.administration.CwmConnectionFactory;
import com.assaabloy.stg.cliq.go.android.backend.administration.CwmRestException;
import com.assaabloy.stg.cliq.go.android.backend.administration.CwmSslCertificateHandler;
import com.assaabloy.stg.cliq.go.android.backend.enrollment.EnrollmentConnection;
import com.assaabloy.stg.cliq.go.android.backend.enrollment.EnrollmentConnectionFactory;
import com.assaabloy.stg.cliq.go.android.backend.enrollment.EnrollmentRestException;
import com.assaabloy.stg.cliq.go.android.backend.urllookup.UrlLookupService;
import com.assaabloy.stg.cliq.go.android.domain.AuthorizationSystemDto;
import com.assaabloy.stg.cliq.go.android.domain.KeyDto;
import com.assaabloy.stg.cliq.go.android.domain.enrollment.ActivationCodeDto;
import com.assaabloy.stg.cliq.go.android.domain.enrollment.ActivationResponseDto;
import com.assaabloy.stg.cliq.go.android.domain.enrollment.CsrAndPasswordDto;
import com.assaabloy.stg.cliq.go.android.domain.session.SystemAndPasswordDto;
import com.assaabloy.stg.cliq.go.android.session.SessionInfo;
import com.assaabloy.stg.cliq.go.android.session.SessionInformationSingleton;

import app.cache.CliqCache;
import app.cache.notify.BackgroundThreadHandler;
import app.cache.notify.Percentage;
import app.cache.notify.Version;
import app.chain.ble.CommandFrame;
import app.chain.ble.KeyAnswers;
import app.chain.ble.ResponseCode;
import app.chain.ble.ResponseFrame;
import app.function.Consumer;
import app.key.CliqKey;
import app.key.MksId;
import app.key.MksName;
import app.platform.AppContext;
import app.remote.RpConnection;
import app.remote.RpConnectionFactory;
import app.remote.RpDiscovery;
import app.remote.RpResponse;
import app.storage.PreferencesStorage;
import client.backend.BackendError;
import client.backend.HttpResponseCode;
import client.backend.lookup.DirectoryServiceUrlHolder;

import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import javax.security.auth.x500.X500Principal;

import standin.StandIn;

/**
 * The app's own backend clients against the stand-in servers (stubs/server) started in this JVM:
 * the directory service gives the URLs, enrollment activates a code and signs the CSR, and the
 * administration server, reached with that certificate, logs in and serves and stores keys; the
 * remote-programming server programs a pending key through the app's remote-programming client.
 */
@RunWith(RobolectricTestRunner.class)
public class StandInServersTest {

    /**
     * ActivationCodeDto parses this code, and its getMksId() names the system for every enrollment
     * call.
     */
    private static final String ACTIVATION_CODE = "42:STANDINA:alice01";
    /**
     * One value serves as the password registered with the CSR, the PKCS12 entry password and the
     * login password.
     */
    private static final String PASSWORD = "1234";
    private static final String[] TRUST_STORE_PROPERTIES =
            {"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"};

    @Rule
    public final TemporaryFolder stateDir = new TemporaryFolder();

    private final String[] savedProperties = new String[TRUST_STORE_PROPERTIES.length];
    private StandIn standIn;

    @Before
    public void startStandInAndApp() throws Exception {
        // Port 0 lets each server take a free port, so the URLs come from standIn, not fixed
        // config; state lives in this test's own temporary folder.
        standIn = StandIn.start("--dsPort=0", "--enrPort=0", "--cwmPort=0", "--rpPort=0",
                "--stateDir=" + stateDir.getRoot());

        // Directory and administration clients trust the platform CAs: make the stand-in CA one.
        final String[] values = {standIn.getTrustStore().toAbsolutePath().toString(), "changeit", "PKCS12"};
        // values and TRUST_STORE_PROPERTIES line up index by index: path, password, type.
        for (int i = 0; i < TRUST_STORE_PROPERTIES.length; i++) {
            savedProperties[i] = System.getProperty(TRUST_STORE_PROPERTIES[i]);
            System.setProperty(TRUST_STORE_PROPERTIES[i], values[i]);
        }

        // What the Application does at start.
        final Application application = RuntimeEnvironment.getApplication();
        // These calls are made before any backend client is created in the tests, as the
        // Application would make them at start.
        AppContext.init(application);
        ContextProvider.setApplication(application);
        CliqCache.getInstance().initialize(new PreferencesStorage(application, "cliq_connect_sdk_cache"));

        // The stand-in's directory service on its free port, as the developer options set it.
        DirectoryServiceUrlHolder.getInstance().setUrl(standIn.getDirectoryUrl());
        // Drops URLs looked up earlier in the JVM, whose servers had other ports, so lookups go to
        // this test's directory.
        UrlLookupService.getInstance().clearCache();
    }

    @After
    public void stopStandIn() {
        // The session singleton and the interceptor's listener outlive the test, so both are reset
        // before the next test.
        SessionInformationSingleton.getInstance().deinitialize();
        SessionTimeoutInterceptor.INSTANCE.setOnSessionTimeout(null);
        // Unset properties (null) are cleared rather than set, since System.setProperty rejects a
        // null value.
        for (int i = 0; i < TRUST_STORE_PROPERTIES.length; i++) {
            if (savedProperties[i] == null) {
                System.clearProperty(TRUST_STORE_PROPERTIES[i]);
            } else {
                System.setProperty(TRUST_STORE_PROPERTIES[i], savedProperties[i]);
            }
        }
        // The servers stop last, after the client-side state is torn down.
        standIn.stop();
    }

    @Test
    public void activatesLogsInReadsAndUpdatesAKey() throws Exception {
        final CwmConnection cwm = enrollAndLogIn();

        final List<KeyDto> keys = cwm.getKeys();
        assertFalse(keys.isEmpty());
        final KeyDto key = keys.get(0).createCopy();
        // The authorization is absent beforehand, so addDesiredAuthorization returning true shows
        // it was newly added.
        assertFalse(key.getDesiredAuthorizations().contains("c1000000-0000-4000-8000-000000000003"));
        key.setName("Renamed by the test");
        assertTrue(key.addDesiredAuthorization("c1000000-0000-4000-8000-000000000003"));

        final KeyDto stored = cwm.updateKey(key);
        assertEquals("Renamed by the test", stored.getName());
        // Each update gives a new version; readBack must carry the stored one, showing the update
        // persisted.
        assertNotEquals(key.getVersion(), stored.getVersion());

        final KeyDto readBack = cwm.getKey(key.getUuid());
        assertEquals("Renamed by the test", readBack.getName());
        assertTrue(readBack.getDesiredAuthorizations().contains("c1000000-0000-4000-8000-000000000003"));
        assertEquals(stored.getVersion(), readBack.getVersion());
        // The count is unchanged: the update replaced the key rather than adding one.
        assertEquals(keys.size(), cwm.getKeys().size());

        // A session the server has ended: 401, reported to the app's session time-out listener.
        final AtomicInteger timeouts = new AtomicInteger();
        // The interceptor is a shared singleton; its last time-out time is reset to 0 before this
        // test's listener is set.
        SessionTimeoutInterceptor.INSTANCE.setLastTimedOutInMillis(0L);
        // The listener is a Kotlin function returning Unit, so the Java lambda must return
        // Unit.INSTANCE itself.
        SessionTimeoutInterceptor.INSTANCE.setOnSessionTimeout(() -> {
            timeouts.incrementAndGet();
            return kotlin.Unit.INSTANCE;
        });
        // Ends the server's sessions while the client still holds its login.
        standIn.expireSessions();
        try {
            cwm.getKeys();
            fail("keys without a session");
        } catch (CwmRestException e) {
            assertEquals(HttpResponseCode.UNAUTHORIZED, e.getHttpResponseCode());
        }
        // The single 401 reached the listener exactly once.
        assertEquals(1, timeouts.get());
    }

    /**
     * The live key-update path's remote-programming client (app.remote, as ble/pdupdate and
     * usb/pd/update call it): a session whose command frames the key answers EXECUTED, the key then
     * programmed in administration, and 204 once nothing is left to program.
     */
    @Test
    public void programsAPendingKeyThroughTheRemoteProgrammingClient() throws Exception {
        final CwmConnection cwm = enrollAndLogIn();
        // A key with this uuid must carry a pending job; the assertTrue checks that precondition.
        final KeyDto pending = cwm.getKey("a1000000-0000-4000-8000-000000000002");
        assertTrue(pending.hasPendingJob());
        // The CliqKey takes its identity and marking from the administration DTO; its percentage
        // and version are fixed values.
        final CliqKey key = new CliqKey(pending.getCliqIdentity(), pending.getMarking(), Percentage.HUNDRED,
                new Version(1, 0, null));
        final RpConnection rp = RpConnectionFactory.getInstance(RuntimeEnvironment.getApplication());
        // The client posts its callbacks on this handler's background thread, so blocking the test
        // thread in await leaves them free to run.
        final Handler handler = BackgroundThreadHandler.getOrCreateInstance();

        // The type witness supplies T, which neither assertNotNull nor the implicitly typed lambda
        // lets Java infer.
        assertNotNull(this.<RpDiscovery>await((ok, failed) -> rp.getSupportedVersions(handler, key.toMksId(), ok, failed)));
        final RpResponse session = await((ok, failed) -> rp.startProgramming(handler, key, ok, failed));
        assertEquals(HttpResponseCode.OK, session.getHttpResponseCode());
        // This pending job yields two command frames; each is answered with KeyAnswers.executed,
        // and the checks below confirm EXECUTED.
        assertEquals(2, session.getCliqCommands().size());
        final List<ResponseFrame> answers = new ArrayList<>();
        for (final CommandFrame command : session.getCliqCommands()) {
            answers.add(KeyAnswers.executed(command));
            assertEquals(ResponseCode.EXECUTED, answers.get(answers.size() - 1).getResponse());
        }
        // The answers go back in the session's command order under the session id from
        // startProgramming.
        final RpResponse done = await((ok, failed) ->
                rp.continueConversation(handler, key, session.getSessionId(), answers, ok, failed));
        // CREATED with no further commands ends the session.
        assertEquals(HttpResponseCode.CREATED, done.getHttpResponseCode());
        assertTrue(done.getCliqCommands().isEmpty());

        final KeyDto programmed = cwm.getKey(pending.getUuid());
        assertFalse(programmed.hasPendingJob());
        // The programmed values now equal the desired values read before programming.
        assertEquals(pending.getValidityDesired(), programmed.getValidity().getProgrammed());
        assertEquals(pending.getSchedule().getDesiredIntervals(), programmed.getSchedule().getProgrammedIntervals());
        // A second start finds nothing pending and gets NO_CONTENT.
        assertEquals(HttpResponseCode.NO_CONTENT,
                this.<RpResponse>await((ok, failed) -> rp.startProgramming(handler, key, ok, failed)).getHttpResponseCode());
    }

    @Test
    public void wrongOneTimeCodeLeavesTriesUntilTheyAreUsedUp() throws Exception {
        final EnrollmentConnection enrollment = EnrollmentConnectionFactory.create();
        final ActivationCodeDto code = new ActivationCodeDto(ACTIVATION_CODE);
        final String accountId = enrollment.activate(code.getMksId(), code).getAccountId();
        enrollment.selectAuthenticationMethod(code.getMksId(), accountId, "EMAIL");
        // The wrong code always differs from the real one: if the real code is 000000, 111111 is
        // used instead.
        final String wrong = standIn.lastOtp(accountId).equals("000000") ? "111111" : "000000";

        // Two wrong tries give BAD_REQUEST; the third gives FORBIDDEN.
        assertEquals(HttpResponseCode.BAD_REQUEST, otpError(enrollment, code.getMksId(), accountId, wrong));
        assertEquals(HttpResponseCode.BAD_REQUEST, otpError(enrollment, code.getMksId(), accountId, wrong));
        assertEquals(HttpResponseCode.FORBIDDEN, otpError(enrollment, code.getMksId(), accountId, wrong));
        // Once the tries are used up, even the right code is refused.
        assertEquals(HttpResponseCode.FORBIDDEN,
                otpError(enrollment, code.getMksId(), accountId, standIn.lastOtp(accountId)));
    }

    /**
     * Enrollment and login as the app's activation and login services do them.
     */
    private CwmConnection enrollAndLogIn() throws Exception {
        final EnrollmentConnection enrollment = EnrollmentConnectionFactory.create();
        final ActivationCodeDto code = new ActivationCodeDto(ACTIVATION_CODE);
        final MksId mksId = code.getMksId();

        final ActivationResponseDto activation = enrollment.activate(mksId, code);
        final String accountId = activation.getAccountId();
        assertTrue(activation.getAuthenticationMethods().contains("EMAIL"));
        enrollment.selectAuthenticationMethod(mksId, accountId, "EMAIL");
        assertFalse("no password set yet", enrollment.authenticateWithOtp(mksId, accountId, standIn.lastOtp(accountId)));

        // Only the CSR built from this pair goes to the server; the private key stays in the test.
        final KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        final String signed = enrollment.registerCsrAndPassword(mksId, accountId,
                new CsrAndPasswordDto(csrAsTheAppMakesIt(keyPair), PASSWORD));

        // The app keeps the key and the signed certificate in its key store under "<mks id>#<account>"
        // and hands them to the administration client's certificate handler at login.
        final String alias = mksId + "#" + accountId;
        // load(null, null) initialises an empty store; without it setKeyEntry throws
        // KeyStoreException.
        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        // The chain holds just the certificate the enrollment server signed.
        keyStore.setKeyEntry(alias, keyPair.getPrivate(), PASSWORD.toCharArray(), new Certificate[]{certificateOf(signed)});
        CwmSslCertificateHandler.getInstance().setCredential((X509Certificate) keyStore.getCertificate(alias),
                (PrivateKey) keyStore.getKey(alias, PASSWORD.toCharArray()));

        final CwmConnection cwm = CwmConnectionFactory.create();
        cwm.setLatestMksId(mksId);
        assertTrue(cwm.checkVersionCompatibility());
        final List<AuthorizationSystemDto> systems = cwm.getSystems();
        // The account sees exactly one system; its MKS name is compared trimmed.
        assertEquals(1, systems.size());
        final AuthorizationSystemDto system = systems.get(0);
        assertEquals("STANDINA", system.getMksName().trim());
        // Login uses that system's AA code, MKS name and id, with the password registered at
        // enrollment.
        cwm.login(system.getAaCode(), MksName.of(system.getMksName()), new SystemAndPasswordDto(system.getId(), PASSWORD));
        // Sets up the session as the login service does; @After deinitialises it.
        SessionInformationSingleton.getInstance().initialize(new SessionInfo(TimeZone.getTimeZone(system.getTimeZone()),
                system.getDisplayName(), system.getAaCode(), system.getMksName(), new Date()));
        return cwm;
    }

    /**
     * Starts a call of the remote-programming client and waits for the callback it posts on the
     * handler's thread; a backend error fails the test.
     */
    private <T> T await(BiConsumer<Consumer<T>, Consumer<BackendError>> call) throws Exception {
        // A BackendError completes the future with an AssertionError, which get rethrows wrapped
        // in ExecutionException; no callback within 60 s gives TimeoutException.
        final CompletableFuture<T> result = new CompletableFuture<>();
        call.accept(result::complete, error -> result.completeExceptionally(new AssertionError(error)));
        return result.get(60, TimeUnit.SECONDS);
    }

    /**
     * Returns the HTTP code of the rejection. Any call that returns without throwing, even a false
     * result, counts as accepted and fails.
     */
    private static HttpResponseCode otpError(EnrollmentConnection enrollment, MksId mksId, String accountId, String otp) {
        try {
            enrollment.authenticateWithOtp(mksId, accountId, otp);
        } catch (EnrollmentRestException e) {
            return e.getHttpResponseCode();
        }
        throw new AssertionError("one-time code " + otp + " was accepted");
    }

    /**
     * As the app's certificate handler builds it: fixed subject, SHA256withRSA, base64 lines
     * between the NEW CERTIFICATE REQUEST markers.
     */
    private static String csrAsTheAppMakesIt(KeyPair keyPair) throws Exception {
        final byte[] der = new JcaPKCS10CertificationRequestBuilder(new X500Principal("CN=Test V3 Certificate"), keyPair.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate()))
                .getEncoded();
        // Base64.DEFAULT wraps lines at 76 characters and ends with a newline, so the END marker
        // starts on its own line.
        return "-----BEGIN NEW CERTIFICATE REQUEST-----" + Base64.encodeToString(der, Base64.DEFAULT)
                + "-----END NEW CERTIFICATE REQUEST-----";
    }

    private static X509Certificate certificateOf(String pem) throws Exception {
        // Removes the PEM markers and decodes the rest as the DER certificate for the X.509
        // factory.
        final byte[] der = Base64.decode(pem.replace("-----BEGIN CERTIFICATE-----", "")
                .replace("-----END CERTIFICATE-----", ""), Base64.DEFAULT);
        return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(der));
    }
}
