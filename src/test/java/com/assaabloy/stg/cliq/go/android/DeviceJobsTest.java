package com.assaabloy.stg.cliq.go.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.lifecycle.ViewModelProvider;

import com.assaabloy.stg.cliq.go.android.backend.urllookup.UrlLookupService;
import com.assaabloy.stg.cliq.go.android.main.activation.ActivationActivity;
import com.assaabloy.stg.cliq.go.android.main.activation.ActivationViewModel;
import com.assaabloy.stg.cliq.go.android.main.activation.services.ActivationIntentService;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.Status;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewGroup;

import client.backend.lookup.DirectoryServiceUrlHolder;
import standin.StandIn;
import standin.device.CameraStandIn;

/**
 * The activation steps that use device parts, driven from the launcher through the
 * activation wizard's own screens.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = DeviceJobsTest.CameraPreview.class, instrumentedPackages = "androidx.camera.view")
public class DeviceJobsTest {

    private static final String QR_CODE = "42:STANDINA:alice01";

    private static boolean cameraConfigured;

    @Rule
    public final TemporaryFolder stateDir = new TemporaryFolder();

    /**
     * Stand-in for the camera's picture on the screen (test only): what the phone's camera shows in
     * the app's preview while it scans. Robolectric composites no camera surface, so the preview's
     * bitmap is the frame the test holds up to the camera.
     */
    @Implements(value = PreviewView.class, isInAndroidSdk = false)
    public static class CameraPreview extends ShadowViewGroup {
        static Bitmap frame;

        @Implementation
        protected Bitmap getBitmap() {
            return frame;
        }
    }

    @After
    public void takeFrameAway() {
        CameraPreview.frame = null;
    }

    /** "Scan QR code" asks for the camera, then fills the code field from the QR code in view. */
    @Test
    public void scanQrFillsTheActivationCode() throws Exception {
        if (!cameraConfigured) {
            ProcessCameraProvider.configureInstance(CameraStandIn.config());
            cameraConfigured = true;
        }
        CameraPreview.frame = qrImage(QR_CODE);
        final Activity activation = activationCodePage();
        final Button scan = activation.findViewById(R.id.button_fragmentEnrollmentActivate_scanQr);
        final EditText code = activation.findViewById(R.id.editText_fragmentEnrollmentActivate_activationCode);

        scan.performClick();
        answerCameraRequest(activation, PackageManager.PERMISSION_GRANTED);
        assertEquals(activation.getString(R.string.enrolment_activation_code_qr_scanning_stop_button_title),
                scan.getText().toString());
        assertTrue(activation.findViewById(R.id.cardView_fragmentEnrollmentActivate_container).isShown());

        for (int i = 0; i < 500 && code.getText().length() == 0; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();

        assertEquals(QR_CODE, code.getText().toString());
        assertEquals(activation.getString(R.string.enrolment_activation_code_qr_scanning_start_button_title),
                scan.getText().toString());
        assertEquals(View.GONE, activation.findViewById(R.id.cardView_fragmentEnrollmentActivate_container).getVisibility());
        assertTrue(activation.findViewById(R.id.button_buttonbarPositiveNegative_positive).isEnabled());
    }

    /** A refused camera shows the dialog whose "Go to settings" opens the app's settings page. */
    @Test
    public void refusedCameraLeadsToSettings() throws Exception {
        final Activity activation = activationCodePage();
        activation.findViewById(R.id.button_fragmentEnrollmentActivate_scanQr).performClick();
        answerCameraRequest(activation, PackageManager.PERMISSION_DENIED);

        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        final Button settings = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(activation.getString(R.string.action_go_to_settings), settings.getText().toString());
        assertFalse(activation.findViewById(R.id.cardView_fragmentEnrollmentActivate_container).isShown());

        settings.performClick();
        ShadowLooper.idleMainLooper();
        final Intent opened = shadowOf(activation).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, opened.getAction());
        assertEquals("package:" + activation.getPackageName(), opened.getDataString());
    }

    /**
     * On the one-time-code page for PHONE the app asks Play services for SMS consent; the SMS
     * arrives (Play services' SMS_RETRIEVED broadcast with its consent intent), the user allows it
     * on the consent sheet, and the message fills the code field.
     */
    @Test
    public void smsConsentFillsTheOneTimeCode() throws Exception {
        final StandIn standIn = StandIn.start("--dsPort=0", "--enrPort=0", "--cwmPort=0", "--rpPort=0",
                "--stateDir=" + stateDir.getRoot());
        final String[] saved = trustStandIn(standIn);
        try {
            final Activity activation = activationCodePage();
            DirectoryServiceUrlHolder.getInstance().setUrl(standIn.getDirectoryUrl());
            UrlLookupService.getInstance().clearCache();

            ((EditText) activation.findViewById(R.id.editText_fragmentEnrollmentActivate_activationCode)).setText(QR_CODE);
            next(activation);
            activation.findViewById(R.id.relativeLayout_fragmentEnrollmentSelectAuthentication_phoneButton).performClick();
            next(activation);
            final EditText otp = activation.findViewById(R.id.editText_fragmentEnrollmentAuthenticateOtp_authenticationCode);
            assertTrue(otp.isShown());
            assertEquals("", otp.getText().toString());
            // The one-time code the enrollment server sent by SMS to the account the code names.
            final String sms = standIn.lastOtp(
                    new ViewModelProvider((ActivationActivity) activation).get(ActivationViewModel.class).accountId);
            assertNotNull(sms);

            // Play services, which holds the permission the app's receiver asks of its sender.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(SmsRetriever.SEND_PERMISSION);
            final Intent consentSheet = new Intent().setPackage("com.google.android.gms");
            activation.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                    .putExtra(SmsRetriever.EXTRA_STATUS, Status.RESULT_SUCCESS)
                    .putExtra(SmsRetriever.EXTRA_CONSENT_INTENT, consentSheet));
            ShadowLooper.idleMainLooper();

            final ShadowActivity.IntentForResult shown = shadowOf(activation).getNextStartedActivityForResult();
            assertNotNull(shown);
            assertEquals("com.google.android.gms", shown.intent.getPackage());
            shadowOf(activation).receiveResult(shown.intent, Activity.RESULT_OK,
                    new Intent().putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, sms));
            ShadowLooper.idleMainLooper();

            assertEquals(sms, otp.getText().toString());
            // The code read from the SMS is the right one: Next leads to the password step.
            next(activation);
            assertTrue(activation.findViewById(R.id.editText_fragmentSelectPassword_newPassword).isShown());
        } finally {
            restore(saved);
            standIn.stop();
        }
    }

    /** Next on the current step; the step's request runs in the activation service as Android would run it. */
    private static void next(Activity activation) {
        activation.findViewById(R.id.button_buttonbarPositiveNegative_positive).performClick();
        ShadowLooper.idleMainLooper();
        final Intent request = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(request);
        Robolectric.buildIntentService(ActivationIntentService.class, request).create().get().onHandleIntent(request);
        ShadowLooper.idleMainLooper();
    }

    private static final String[] TRUST_STORE_PROPERTIES =
            {"javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"};

    /** The directory client trusts the platform CAs: make the stand-in CA one. */
    private static String[] trustStandIn(StandIn standIn) {
        final String[] values = {standIn.getTrustStore().toAbsolutePath().toString(), "changeit", "PKCS12"};
        final String[] saved = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            saved[i] = System.getProperty(TRUST_STORE_PROPERTIES[i]);
            System.setProperty(TRUST_STORE_PROPERTIES[i], values[i]);
        }
        return saved;
    }

    private static void restore(String[] saved) {
        for (int i = 0; i < saved.length; i++) {
            if (saved[i] == null) {
                System.clearProperty(TRUST_STORE_PROPERTIES[i]);
            } else {
                System.setProperty(TRUST_STORE_PROPERTIES[i], saved[i]);
            }
        }
    }

    /** From the launcher: Activate, accept the licence, Next: the activation code page. */
    static Activity activationCodePage() throws Exception {
        final Activity login = StartApp.launch();
        login.findViewById(R.id.button_loginFragment_primary).performClick();
        final Intent started = shadowOf(login).getNextStartedActivity();
        final Activity activation = Robolectric.buildActivity(ActivationActivity.class, started).setup().get();
        ShadowLooper.idleMainLooper();
        activation.findViewById(R.id.checkBox_fragmentEnrollmentLicense_acceptLicenseAgreement).performClick();
        activation.findViewById(R.id.button_buttonbarPositiveNegative_positive).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activation.findViewById(R.id.editText_fragmentEnrollmentActivate_activationCode).isShown());
        return activation;
    }

    /** The system's permission prompt: the app asked for the camera; the user answers it. */
    private static void answerCameraRequest(Activity activity, int answer) {
        ShadowLooper.idleMainLooper();
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
        if (answer == PackageManager.PERMISSION_GRANTED) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {answer});
        ShadowLooper.idleMainLooper();
    }

    /** A QR code holding the text, black on white with a quiet zone, as a camera frame. */
    private static Bitmap qrImage(String text) throws Exception {
        final BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
        final Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }
}
