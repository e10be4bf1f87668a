package com.assaabloy.stg.cliq.go.android.main.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.AsyncDifferConfig;

import com.assaabloy.stg.cliq.go.android.CliqGoApplication;
import com.assaabloy.stg.cliq.go.android.EventBusProvider;
import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.backend.SessionTimeoutInterceptor;
import com.assaabloy.stg.cliq.go.android.backend.administration.CwmConnectionFactory;
import com.assaabloy.stg.cliq.go.android.backend.administration.ServedKeysCwmConnection;
import com.assaabloy.stg.cliq.go.android.dataprovider.CylinderRepository;
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepository;
import com.assaabloy.stg.cliq.go.android.dataprovider.UserSessionManagerFactory;
import com.assaabloy.stg.cliq.go.android.backend.urllookup.UrlLookupService;
import com.assaabloy.stg.cliq.go.android.domain.enrollment.ActivationCodeDto;
import com.assaabloy.stg.cliq.go.android.keyupdater.CliqDeviceService;
import com.assaabloy.stg.cliq.go.android.main.ProgressDialogFragment;
import com.assaabloy.stg.cliq.go.android.main.activation.AuthenticationMethod;
import com.assaabloy.stg.cliq.go.android.main.activation.messages.ActivationSucceeded;
import com.assaabloy.stg.cliq.go.android.main.activation.services.ActivationIntentService;
import com.assaabloy.stg.cliq.go.android.main.certificates.CertificateHandler;
import com.assaabloy.stg.cliq.go.android.main.home.HomeActivity;
import com.assaabloy.stg.cliq.go.android.session.SessionInformationSingleton;

import com.google.android.material.textfield.TextInputEditText;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import client.backend.lookup.DirectoryServiceUrlHolder;
import standin.StandIn;

/**
 * Shared by the login, dashboard and logout tests: the stand-in servers on
 * free ports trusted by this JVM, an account activated on the device the way the app activates it
 * (ActivationIntentService against the stand-in enrollment, the certificate stored by the app's
 * CertificateHandler), the app's IntentServices run as Android runs them (on their own worker
 * thread), and the login screen driven up to the dashboard.
 */
public final class LoginJobs {

    public static final String ALICE = "42:STANDINA:alice01";
    public static final String BOB = "42:STANDINB:bob01";
    public static final String PASSWORD = "secret1";

    private static final String[] TRUST_STORE_PROPERTIES =
            {"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"};

    public final StandIn standIn;
    /** Screens opened through this helper; closed at stop so their listeners leave the event bus. */
    private static final List<ActivityController<?>> OPENED = new ArrayList<>();
    private final String[] savedProperties = new String[TRUST_STORE_PROPERTIES.length];

    private LoginJobs(Path stateDir) throws Exception {
        standIn = StandIn.start("--dsPort=0", "--enrPort=0", "--cwmPort=0", "--rpPort=0", "--stateDir=" + stateDir);
        final String[] values = {standIn.getTrustStore().toAbsolutePath().toString(), "changeit", "PKCS12"};
        for (int i = 0; i < TRUST_STORE_PROPERTIES.length; i++) {
            savedProperties[i] = System.getProperty(TRUST_STORE_PROPERTIES[i]);
            System.setProperty(TRUST_STORE_PROPERTIES[i], values[i]);
        }
        // The stand-in's directory service on its free port, as the developer options set it.
        ServedKeysCwmConnection.forgetSharedConnection();
        // Everything that talks to the administration server shares one connection (its cookie is the session).
        UserSessionManagerFactory.CallFromTestsOnly.resetInstance();
        KeyRepository.INSTANCE.setCwmConnection(CwmConnectionFactory.create());
        CylinderRepository.INSTANCE.setCwmConnection(CwmConnectionFactory.create());
        KeyRepository.INSTANCE.clear();
        CylinderRepository.INSTANCE.clear();
        forgetEarlierScreens();
        // The list screens' row changes are worked out on AndroidX's shared diff threads, which a
        // busy machine may leave behind the main looper: here they run on the caller's thread.
        final Field diffExecutor = AsyncDifferConfig.Builder.class.getDeclaredField("sDiffExecutor");
        diffExecutor.setAccessible(true);
        diffExecutor.set(null, (Executor) Runnable::run);
        DirectoryServiceUrlHolder.getInstance().setUrl(standIn.getDirectoryUrl());
        UrlLookupService.getInstance().clearCache();
    }

    /**
     * Screens of earlier tests in this sandbox (Robolectric keeps their activities resumed, with
     * their listeners on the process-wide event bus) would answer this test's events as if they
     * were on screen: they leave the bus, as a new app process has none.
     */
    @SuppressWarnings("unchecked")
    private static void forgetEarlierScreens() throws ReflectiveOperationException {
        final EventBus bus = EventBusProvider.get();
        final Field field = EventBus.class.getDeclaredField("typesBySubscriber");
        field.setAccessible(true);
        for (final Object subscriber : new ArrayList<>(((Map<Object, ?>) field.get(bus)).keySet())) {
            if (subscriber instanceof android.app.Activity || subscriber instanceof androidx.fragment.app.Fragment
                    || subscriber instanceof androidx.lifecycle.ViewModel) {
                bus.unregister(subscriber);
            }
        }
    }

    /** Starts the stand-in servers (state in stateDir) for a test whose Application is already created. */
    public static LoginJobs start(Path stateDir) throws Exception {
        return new LoginJobs(stateDir);
    }

    public void stop() {
        for (final ActivityController<?> controller : OPENED) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        OPENED.clear();
        ShadowLooper.idleMainLooper();
        SessionInformationSingleton.getInstance().deinitialize();
        SessionTimeoutInterceptor.INSTANCE.setOnSessionTimeout(null);
        SessionTimeoutInterceptor.INSTANCE.setLastTimedOutInMillis(0L);
        ServedKeysCwmConnection.forgetSharedConnection();
        for (int i = 0; i < TRUST_STORE_PROPERTIES.length; i++) {
            if (savedProperties[i] == null) {
                System.clearProperty(TRUST_STORE_PROPERTIES[i]);
            } else {
                System.setProperty(TRUST_STORE_PROPERTIES[i], savedProperties[i]);
            }
        }
        standIn.stop();
    }

    // ---------------------------------------------------------------- services, as Android runs them

    /**
     * Runs an IntentService for the intent as Android does: created, then onHandleIntent on a
     * worker thread of its own (Robolectric would run it on the main thread), then destroyed; the
     * main looper runs what the work posted to it.
     */
    public static void runIntentService(Intent intent) throws Exception {
        final Class<? extends IntentService> cls =
                Class.forName(intent.getComponent().getClassName()).asSubclass(IntentService.class);
        final IntentService service = Robolectric.buildIntentService(cls, intent).create().get();
        final Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        final Throwable[] failure = new Throwable[1];
        final Thread worker = new Thread(() -> {
            try {
                onHandleIntent.invoke(service, intent);
            } catch (InvocationTargetException e) {
                failure[0] = e.getCause();
            } catch (ReflectiveOperationException e) {
                failure[0] = e;
            }
        }, "IntentService[" + cls.getSimpleName() + "]");
        worker.start();
        final long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (worker.isAlive()) {
            assertTrue(cls.getSimpleName() + " did not finish " + intent, System.nanoTime() < end);
            ShadowLooper.idleMainLooper();
            worker.join(10);
        }
        service.onDestroy();
        ShadowLooper.idleMainLooper();
        if (failure[0] != null) {
            throw new AssertionError(cls.getSimpleName() + " failed on " + intent, failure[0]);
        }
    }

    /** The next service the app started that is of the given class (others started before it are skipped), or fails. */
    public static Intent nextStartedService(Class<?> cls) {
        final Application application = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError("the app started no " + cls.getSimpleName());
    }

    /**
     * Runs, in the order started, every service of the given classes the app has started since the
     * last look (others are skipped).
     */
    public static void runStartedServices(Class<?>... classes) throws Exception {
        final Application application = RuntimeEnvironment.getApplication();
        final List<Intent> intents = new ArrayList<>();
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            for (final Class<?> cls : classes) {
                if (intent.getComponent() != null && cls.getName().equals(intent.getComponent().getClassName())) {
                    intents.add(intent);
                }
            }
        }
        for (final Intent each : intents) {
            runIntentService(each);
        }
    }

    // ---------------------------------------------------------------- activation

    /** Collects the activation service's answer that carries the account id. */
    public static final class ActivationEvents {
        public volatile String accountId;

        @Subscribe
        public void onEvent(ActivationSucceeded event) {
            accountId = event.getResponse().getAccountId();
        }
    }

    /**
     * Activates the code on the device as the activation wizard does, through the app's
     * ActivationIntentService: code, EMAIL method, the one-time code, password
     * and the signed certificate stored by CertificateHandler. Returns the account id.
     */
    public String activate(String activationCode, String password) throws Exception {
        final Application application = RuntimeEnvironment.getApplication();
        final ActivationCodeDto code = new ActivationCodeDto(activationCode);
        final ActivationEvents events = new ActivationEvents();
        EventBusProvider.register(events);
        try {
            runIntentService(new Intent(application, ActivationIntentService.class)
                    .setAction(ActivationIntentService.ACTION_INITIATE_ACTIVATION)
                    .putExtra(ActivationIntentService.EXTRA_ACTIVATION_CODE, code));
        } finally {
            EventBusProvider.unregister(events);
        }
        final String accountId = events.accountId;
        assertNotNull("activation of " + activationCode, accountId);
        runIntentService(new Intent(application, ActivationIntentService.class)
                .setAction(ActivationIntentService.ACTION_SELECT_AUTHENTICATION_METHOD)
                .putExtra(ActivationIntentService.EXTRA_MKS_ID, code.getMksId())
                .putExtra(ActivationIntentService.EXTRA_ACCOUNT_ID, accountId)
                .putExtra(ActivationIntentService.EXTRA_AUTHENTICATION_METHOD, AuthenticationMethod.EMAIL));
        runIntentService(new Intent(application, ActivationIntentService.class)
                .setAction(ActivationIntentService.ACTION_AUTHENTICATE_WITH_OTP)
                .putExtra(ActivationIntentService.EXTRA_MKS_ID, code.getMksId())
                .putExtra(ActivationIntentService.EXTRA_ACCOUNT_ID, accountId)
                .putExtra(ActivationIntentService.EXTRA_OTP, standIn.lastOtp(accountId)));
        runIntentService(new Intent(application, ActivationIntentService.class)
                .setAction(ActivationIntentService.ACTION_SELECT_PASSWORD_AND_GENERATE_CERTIFICATE)
                .putExtra(ActivationIntentService.EXTRA_MKS_ID, code.getMksId())
                .putExtra(ActivationIntentService.EXTRA_ACCOUNT_ID, accountId)
                .putExtra(ActivationIntentService.EXTRA_PASSWORD, password));
        assertEquals(1, CertificateHandler.INSTANCE.getAllCertificates().size());
        return accountId;
    }

    /**
     * The stand-in enrollment signs for a year. For the expiry warning this re-issues the stored
     * certificate (same subject, same key) with the stand-in CA's key from stubs/server/ca, ending
     * in the given number of days, and stores it under the same alias with the app's CertificateHandler.
     */
    public static void reissueEndingInDays(String alias, int days) throws Exception {
        final X509Certificate current = CertificateHandler.INSTANCE.getCertificate(alias);
        final PrivateKey key = (PrivateKey) CertificateHandler.INSTANCE.getKey(alias);
        final X509CertificateHolder ca;
        final PrivateKey caKey;
        try (PEMParser certificate = new PEMParser(new FileReader("stubs/server/ca/standin-ca.pem"));
             PEMParser pemKey = new PEMParser(new FileReader("stubs/server/ca/standin-ca.key.pem"))) {
            ca = (X509CertificateHolder) certificate.readObject();
            final Object read = pemKey.readObject();
            caKey = read instanceof PEMKeyPair
                    ? new JcaPEMKeyConverter().getKeyPair((PEMKeyPair) read).getPrivate()
                    : new JcaPEMKeyConverter().getPrivateKey((org.bouncycastle.asn1.pkcs.PrivateKeyInfo) read);
        }
        final long now = System.currentTimeMillis();
        final X509CertificateHolder holder = new JcaX509CertificateHolder(current);
        final X509v3CertificateBuilder builder = new X509v3CertificateBuilder(ca.getSubject(),
                BigInteger.valueOf(now), new Date(now - TimeUnit.DAYS.toMillis(1)),
                new Date(now + TimeUnit.DAYS.toMillis(days) + TimeUnit.HOURS.toMillis(12)),
                holder.getSubject(), holder.getSubjectPublicKeyInfo());
        for (final Object oid : holder.getExtensionOIDs()) {
            final org.bouncycastle.asn1.ASN1ObjectIdentifier id = (org.bouncycastle.asn1.ASN1ObjectIdentifier) oid;
            builder.copyAndAddExtension(id, holder.getExtension(id).isCritical(), holder);
        }
        final X509Certificate reissued = new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey)));
        final String pem = "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder().encodeToString(reissued.getEncoded()) + "\n-----END CERTIFICATE-----";
        final int hash = alias.lastIndexOf('#');
        CertificateHandler.storeCertificate(alias.substring(0, hash), alias.substring(hash + 1),
                new KeyPair(current.getPublicKey(), key), pem);
    }

    // ---------------------------------------------------------------- screens

    /** Starts the launcher (the login screen) as the user does. */
    public static LoginActivity launchLogin() {
        final Application application = RuntimeEnvironment.getApplication();
        return launchLogin(application.getPackageManager().getLaunchIntentForPackage(application.getPackageName()));
    }

    /** Shows the login screen for the intent the app started it with. */
    public static LoginActivity launchLogin(Intent launch) {
        final ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class, launch).setup();
        OPENED.add(controller);
        ShadowLooper.idleMainLooper();
        return controller.get();
    }

    /** Types the password and taps the primary (Login) button; the login request is left to run. */
    public static void typePasswordAndTapLogin(LoginActivity activity, String password) {
        final TextInputEditText field = activity.findViewById(R.id.editText_loginFragment_password);
        field.setText(password);
        final TextView login = activity.findViewById(R.id.button_loginFragment_primary);
        assertEquals(activity.getString(R.string.generic_login), login.getText().toString());
        // The button ignores a second tap within 250 ms of the first.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        try {
            Thread.sleep(300);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        login.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The text of the progress dialog's result (failure or success message), or null when it shows none. */
    public static String progressDialogText(androidx.fragment.app.FragmentActivity activity) {
        final ProgressDialogFragment dialog = (ProgressDialogFragment)
                activity.getSupportFragmentManager().findFragmentByTag("ProgressDialogFragment");
        if (dialog == null || dialog.getView() == null) {
            return null;
        }
        final View result = dialog.requireView().findViewById(R.id.relativeLayout_dialogProgress_resultContainer);
        if (result.getVisibility() != View.VISIBLE) {
            return null;
        }
        return ((TextView) dialog.requireView().findViewById(R.id.textView_dialogProgress_text)).getText().toString();
    }

    /** Hands Robolectric the real device service for HomeActivity's bindService (it has no binder of its own). */
    public static void provideDeviceService() {
        final Application application = RuntimeEnvironment.getApplication();
        final CliqDeviceService service = Robolectric.buildService(CliqDeviceService.class).create().get();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, CliqDeviceService.class), service.onBind(new Intent()));
        assertNotNull(CliqGoApplication.CLIQ_DEVICE_SERVICE);
    }

    /**
     * Logs in with the password from the login screen of an account with one system and follows
     * the app into the dashboard it starts.
     */
    public static ActivityController<HomeActivity> logInToDashboard(String password) throws Exception {
        final LoginActivity login = launchLogin();
        typePasswordAndTapLogin(login, password);
        runIntentService(nextStartedService(com.assaabloy.stg.cliq.go.android.main.login.services.LoginService.class));
        return followToDashboard(login);
    }

    /** Follows the login screen's start of the dashboard (after the login succeeded) and shows it. */
    public static ActivityController<HomeActivity> followToDashboard(LoginActivity login) {
        final Intent home = shadowOf(login).getNextStartedActivity();
        assertNotNull("login started no activity", home);
        assertEquals(HomeActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(HomeActivity.ACTION_LOGIN, home.getAction());
        assertTrue(login.isFinishing());
        provideDeviceService();
        final ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class, home).setup();
        OPENED.add(controller);
        ShadowLooper.idleMainLooper();
        return controller;
    }
}
