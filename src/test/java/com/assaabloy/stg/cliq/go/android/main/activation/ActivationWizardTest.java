/*
 * Walks the activation wizard end to end in Robolectric against a StandIn server that is started
 * before each test and stopped after it. Each tap that needs the server leaves an
 * ActivationIntentService start, which the test runs by hand with runStartedService, and each step
 * is recognised by the wizard's step title through assertStep. Server refusals come back as text
 * in the ProgressDialogFragment, whose result area is tapped to dismiss them. Password errors
 * appear as helper text on the TextInputLayouts and start no service. The login screen is stopped
 * while the wizard runs and restarted at the end to check what it shows.
 */
package com.assaabloy.stg.cliq.go.android.main.activation;

import static com.assaabloy.stg.cliq.go.android.ActivationJobs.ALICE_ACCOUNT;
import static com.assaabloy.stg.cliq.go.android.ActivationJobs.ALICE_ALIAS;
import static com.assaabloy.stg.cliq.go.android.ActivationJobs.ALICE_CODE;
import static com.assaabloy.stg.cliq.go.android.ActivationJobs.click;
import static com.assaabloy.stg.cliq.go.android.ActivationJobs.follow;
import static com.assaabloy.stg.cliq.go.android.ActivationJobs.idle;
import static com.assaabloy.stg.cliq.go.android.ActivationJobs.launchController;
import static com.assaabloy.stg.cliq.go.android.ActivationJobs.runStartedService;
import static com.assaabloy.stg.cliq.go.android.ActivationJobs.text;
import static com.assaabloy.stg.cliq.go.android.ActivationJobs.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.webkit.WebView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.assaabloy.stg.cliq.go.android.ActivationJobs;
import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.main.ProgressDialogFragment;
import com.assaabloy.stg.cliq.go.android.main.activation.services.ActivationIntentService;
import com.assaabloy.stg.cliq.go.android.main.certificates.CertificateHandler;

import com.google.android.material.textfield.TextInputLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import standin.StandIn;

/**
 * The activation wizard from the login screen's Activate button against the stand-in servers, and
 * "Forgot password" on the login screen leads into the same wizard; both survive a turn of the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivationWizardTest {

    private StandIn standIn;

    @Before
    public void startStandIn() throws Exception {
        standIn = ActivationJobs.startStandIn();
    }

    /**
     * Runs after every test, passed or failed, to shut down the server this test started.
     */
    @After
    public void stopStandIn() {
        ActivationJobs.stopStandIn(standIn);
    }

    @Test
    public void activatesWithCodeEmailOneTimeCodeAndPassword() throws Exception {
        final ActivityController<? extends Activity> loginController = launchController();
        final Activity login = loginController.get();
        click(login, R.id.button_loginFragment_primary);
        final ActivityController<ActivationActivity> wizardController = follow(login, ActivationActivity.class);
        Activity wizard = wizardController.get();
        // The wizard now covers the login screen, so the login activity is put into the paused and
        // stopped state it would have in the background; it is restarted at the end.
        loginController.pause().stop();

        // Licence: Next stays off until the box is ticked.
        assertStep(wizard, R.string.generic_license_agreement);
        assertEquals("file:///android_asset/legal/CLIQ_Go_EULA_Android_20210112.html",
                shadowOf((WebView) wizard.findViewById(R.id.webView_fragmentEnrollmentLicense_licenseEnrollmentText)).getLastLoadedUrl());
        // Next is the positive button of the wizard's button bar; on the licence step it stays
        // disabled until the accept box is ticked.
        assertFalse(next(wizard).isEnabled());
        click(wizard, R.id.checkBox_fragmentEnrollmentLicense_acceptLicenseAgreement);
        assertTrue(next(wizard).isEnabled());
        click(wizard, R.id.button_buttonbarPositiveNegative_positive);

        // Activation code: one the server does not know is refused.
        assertStep(wizard, R.string.enrolment_activation_code_header);
        // The refusal only shows after the service has run, as the progress dialog's error text.
        type(wizard, R.id.editText_fragmentEnrollmentActivate_activationCode, "42:STANDINA:nobody");
        click(wizard, R.id.button_buttonbarPositiveNegative_positive);
        runStartedService(ActivationIntentService.class);
        final ProgressDialogFragment refused = progressDialog(wizard);
        assertEquals(wizard.getString(R.string.enrolment_activation_code_error_invalid),
                dialogText(refused, R.id.textView_dialogProgress_text));
        // Tapping the result area dismisses the error and leaves the code step in place for the
        // second attempt with ALICE_CODE.
        refused.requireView().findViewById(R.id.relativeLayout_dialogProgress_resultContainer).performClick();
        idle();
        type(wizard, R.id.editText_fragmentEnrollmentActivate_activationCode, ALICE_CODE);
        click(wizard, R.id.button_buttonbarPositiveNegative_positive);
        runStartedService(ActivationIntentService.class);

        // Method: EMAIL.
        assertStep(wizard, R.string.enrolment_select_method_header);
        // No method is selected on entry, so Next stays off until the email option is tapped and
        // its check mark shows.
        assertFalse(next(wizard).isEnabled());
        click(wizard, R.id.relativeLayout_fragmentEnrollmentSelectAuthentication_emailButton);
        assertTrue(wizard.findViewById(R.id.imageView_fragmentEnrollmentSelectAuthentication_emailCheckbox).isShown());
        click(wizard, R.id.button_buttonbarPositiveNegative_positive);
        runStartedService(ActivationIntentService.class);

        // One-time code, after a turn of the phone: a wrong one shows its error, the one the server sent passes.
        wizard = wizardController.recreate().get();
        idle();
        assertStep(wizard, R.string.enrolment_otp_email_header);
        final String otp = standIn.lastOtp(ALICE_ACCOUNT);
        // Reads the one-time code the server issued for the account and types a different
        // six-digit code first, picking 111111 only when the real code is 000000, so the wrong
        // attempt can never match.
        type(wizard, R.id.editText_fragmentEnrollmentAuthenticateOtp_authenticationCode, otp.equals("000000") ? "111111" : "000000");
        click(wizard, R.id.button_buttonbarPositiveNegative_positive);
        runStartedService(ActivationIntentService.class);
        final ProgressDialogFragment failure = progressDialog(wizard);
        assertEquals(wizard.getString(R.string.enrolment_otp_error_invalid),
                dialogText(failure, R.id.textView_dialogProgress_text));
        failure.requireView().findViewById(R.id.relativeLayout_dialogProgress_resultContainer).performClick();
        idle();
        assertStep(wizard, R.string.enrolment_otp_email_header);
        type(wizard, R.id.editText_fragmentEnrollmentAuthenticateOtp_authenticationCode, otp);
        click(wizard, R.id.button_buttonbarPositiveNegative_positive);
        runStartedService(ActivationIntentService.class);

        // Password twice: too short and a mismatch are refused on the screen.
        assertStep(wizard, R.string.enrolment_enter_password_header);
        // A three-letter password is refused on the new-password field, then a mismatch on the
        // verification field; neither starts a service, as the null next-started service below
        // shows.
        type(wizard, R.id.editText_fragmentSelectPassword_newPassword, "abc");
        type(wizard, R.id.editText_fragmentSelectPassword_verification, "abc");
        click(wizard, R.id.button_buttonbarPositiveNegative_positive);
        assertEquals(wizard.getString(R.string.enrolment_enter_password_error_invalid_password),
                helper(wizard, R.id.textInputLayout_fragmentSelectPassword_newPasswordGroup));
        type(wizard, R.id.editText_fragmentSelectPassword_newPassword, "secret1");
        type(wizard, R.id.editText_fragmentSelectPassword_verification, "secret2");
        click(wizard, R.id.button_buttonbarPositiveNegative_positive);
        assertEquals(wizard.getString(R.string.generic_error_passwords_dont_match),
                helper(wizard, R.id.textInputLayout_fragmentSelectPassword_verificationGroup));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        type(wizard, R.id.editText_fragmentSelectPassword_verification, "secret1");
        click(wizard, R.id.button_buttonbarPositiveNegative_positive);
        // Only a valid, matching pair starts the service that completes the activation.
        runStartedService(ActivationIntentService.class);

        // Done: the signed certificate is stored under its alias, and the login screen shows the account.
        assertStep(wizard, R.string.enrolment_done_header);
        // The finished activation leaves a certificate under ALICE_ALIAS in CertificateHandler,
        // together with a key for that alias.
        assertTrue(CertificateHandler.INSTANCE.getAllCertificates().containsKey(ALICE_ALIAS));
        assertNotNull(CertificateHandler.INSTANCE.getKey(ALICE_ALIAS));
        click(wizard, R.id.button_buttonbarPositiveNegative_positive);
        assertTrue(wizard.isFinishing());

        // Back on the login screen, the primary button must read Login, the account field must
        // hold the activated account and the password field must show.
        loginController.restart().resume();
        idle();
        assertEquals(login.getString(R.string.generic_login), text(login, R.id.button_loginFragment_primary));
        assertEquals("42:STANDINA", text(login, R.id.editText_loginFragment_loginAccount));
        assertTrue(login.findViewById(R.id.textInputLayout_loginFragment_passwordGroup).isShown());
    }

    @Test
    public void forgotPasswordLeadsIntoTheWizard() throws Exception {
        // Unlike the first test, which starts with no certificate, this one stores a certificate
        // for the account before the login screen is launched.
        ActivationJobs.storeCertificate("42:STANDINA", ALICE_ACCOUNT, "CN=Alice Example,OU=STANDINA,O=42", 365);
        final ActivityController<? extends Activity> loginController = launchController();
        click(loginController.get(), R.id.textView_loginFragment_forgotPassword);
        final Activity login = loginController.recreate().get(); // the phone turns with the dialog open
        idle();
        // The dialog must survive the recreate, so it is looked up again by its tag in the new
        // activity's fragment manager, and its message and positive button come from the restored
        // dialog.
        final DialogFragment dialog = (DialogFragment) ((FragmentActivity) login).getSupportFragmentManager()
                .findFragmentByTag("ForgotPasswordDialogFra");
        assertEquals(login.getString(R.string.login_forgot_password_body),
                ((android.widget.TextView) dialog.requireDialog().findViewById(android.R.id.message)).getText().toString());
        ((AlertDialog) dialog.requireDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Confirming the dialog starts the wizard at its first step, the licence agreement.
        final Activity wizard = follow(login, ActivationActivity.class).get();
        assertStep(wizard, R.string.generic_license_agreement);
    }

    private static Button next(Activity wizard) {
        return wizard.findViewById(R.id.button_buttonbarPositiveNegative_positive);
    }

    /**
     * Steps are told apart only by the title text the wizard shows, compared with the given string
     * resource.
     */
    private static void assertStep(Activity wizard, int title) {
        assertEquals(wizard.getString(title), text(wizard, R.id.textView_activityWizard_stepTitle));
    }

    /**
     * Looks the dialog up by the tag under which the wizard shows its progress and its results.
     */
    private static ProgressDialogFragment progressDialog(Activity activity) {
        return (ProgressDialogFragment) ((FragmentActivity) activity).getSupportFragmentManager()
                .findFragmentByTag("ProgressDialogFragment");
    }

    private static String dialogText(DialogFragment dialog, int id) {
        return ((android.widget.TextView) dialog.requireView().findViewById(id)).getText().toString();
    }

    /**
     * Returns the helper text of the layout, not its error text, or null when none is set; the
     * password errors are reported this way.
     */
    private static String helper(Activity activity, int layout) {
        final CharSequence helper = ((TextInputLayout) activity.findViewById(layout)).getHelperText();
        return helper == null ? null : helper.toString();
    }
}
