package com.assaabloy.stg.cliq.go.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.assaabloy.stg.cliq.go.android.backend.administration.ServedKeysCwmConnection;
import com.assaabloy.stg.cliq.go.android.main.certificates.CertificateHandler;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import client.backend.lookup.DirectoryServiceUrlHolder;
import standin.StandIn;

/**
 * Shared by the tests of the login screen states, the activation wizard and the certificate
 * list: the stand-in servers on free ports, the launcher, the app's services run as Android runs them,
 * and certificates stored through the app's CertificateHandler.
 */
public final class ActivationJobs {

    public static final String ALICE_CODE = "42:STANDINA:alice01";
    public static final String ALICE_ACCOUNT = "5b0c7f0e-2d43-4c6e-9a57-0a1f3c2b6d01";
    public static final String ALICE_ALIAS = "42:STANDINA#" + ALICE_ACCOUNT;

    private static final String[] TRUST_STORE_PROPERTIES =
            {"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"};

    private ActivationJobs() {
    }

    /** Starts the stand-in servers on free ports and points the app (its directory service) at them. */
    public static StandIn startStandIn() throws Exception {
        final StandIn standIn = StandIn.start("--dsPort=0", "--enrPort=0", "--cwmPort=0", "--rpPort=0",
                "--stateDir=" + Files.createTempDirectory("standin"));
        final String[] values = {standIn.getTrustStore().toAbsolutePath().toString(), "changeit", "PKCS12"};
        for (int i = 0; i < TRUST_STORE_PROPERTIES.length; i++) {
            System.setProperty(TRUST_STORE_PROPERTIES[i], values[i]);
        }
        ServedKeysCwmConnection.forgetSharedConnection();
        DirectoryServiceUrlHolder.getInstance().setUrl(standIn.getDirectoryUrl());
        return standIn;
    }

    public static void stopStandIn(StandIn standIn) {
        for (final String property : TRUST_STORE_PROPERTIES) {
            System.clearProperty(property);
        }
        ServedKeysCwmConnection.forgetSharedConnection();
        DirectoryServiceUrlHolder.getInstance().setUrl(DirectoryServiceUrlHolder.getInstance().getDefaultUrl());
        if (standIn != null) {
            standIn.stop();
        }
    }

    /** The launcher, as the user opens the app. */
    public static Activity launch() throws Exception {
        return StartApp.launch();
    }

    /** The launcher with its lifecycle in the test's hands (to stop it under another screen and resume it). */
    public static ActivityController<? extends Activity> launchController() throws Exception {
        final Application application = RuntimeEnvironment.getApplication();
        final Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        final ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        idle();
        return controller;
    }

    /** Follows the activity the given one started last. */
    public static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> expected) {
        final Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started from " + from.getClass().getSimpleName(), intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        final ActivityController<T> controller = Robolectric.buildActivity(expected, intent).setup();
        idle();
        return controller;
    }

    /** Runs the IntentService the app started last, as Android runs it, and lets its events reach the screens. */
    public static void runStartedService(Class<? extends IntentService> expected) throws Exception {
        final Application application = RuntimeEnvironment.getApplication();
        final Intent intent = shadowOf(application).getNextStartedService();
        assertNotNull("no service started", intent);
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        final IntentService service = Robolectric.buildIntentService(expected, intent).create().get();
        final java.lang.reflect.Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(service, intent);
        idle();
    }

    public static void idle() {
        ShadowLooper.idleMainLooper();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds (at most 10 s): for work the app hands to a background
     * executor and posts back, as a RecyclerView ListAdapter does with its list diff.
     */
    public static void idleUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10_000;
        idle();
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            idle();
        }
    }

    public static void click(Activity activity, int id) {
        final View view = activity.findViewById(id);
        assertNotNull("no view " + activity.getResources().getResourceEntryName(id), view);
        view.performClick();
        idle();
    }

    public static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
        idle();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Stores a key and a certificate for the account through the app's CertificateHandler, as a finished
     * activation does; the certificate ends {@code days} days from now (negative: it has expired). Without an
     * OU the certificate is a reseller's, shown by its CN.
     */
    public static void storeCertificate(String mksId, String accountId, String subject, int days) throws Exception {
        final KeyPair keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        final long now = System.currentTimeMillis();
        final X500Name name = new X500Name(subject);
        final X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(now), new Date(now - TimeUnit.DAYS.toMillis(400)),
                        new Date(now + TimeUnit.DAYS.toMillis(days)), name, keyPair.getPublic())
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(keyPair.getPrivate())));
        final String pem = "-----BEGIN CERTIFICATE-----\n" + Base64.encodeToString(certificate.getEncoded(), Base64.DEFAULT)
                + "-----END CERTIFICATE-----";
        CertificateHandler.storeCertificate(mksId, accountId, keyPair, pem);
    }

    /** The shown view whose text is the given one, or null. */
    public static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
    public static List<String> texts(View view) {
        final List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }
    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
