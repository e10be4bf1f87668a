/*
 * Drives the About screen in Robolectric, each test reaching it through openAbout from the login
 * screen's info icon and then tapping its buttons to check what they open. shownPage reads the URL
 * a legal dialog loaded into its WebView, then dismisses the dialog so the next tap starts from a
 * bare screen, and the test opens each URL's asset to prove the file ships. The developer-options
 * test changes the process-wide DirectoryServiceUrlHolder, so it saves the URL first and
 * restoreDirectoryUrl puts it back. The diagnostic test waits for the chooser intent and checks
 * the log it attaches.
 */
package com.assaabloy.stg.cliq.go.android.main.about;

import static com.assaabloy.stg.cliq.go.android.ActivationJobs.click;
import static com.assaabloy.stg.cliq.go.android.ActivationJobs.follow;
import static com.assaabloy.stg.cliq.go.android.ActivationJobs.idle;
import static com.assaabloy.stg.cliq.go.android.ActivationJobs.idleUntil;
import static com.assaabloy.stg.cliq.go.android.ActivationJobs.launch;
import static com.assaabloy.stg.cliq.go.android.ActivationJobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.webkit.WebView;
import android.widget.RadioButton;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.assaabloy.stg.cliq.go.android.BuildConfig;
import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.main.developer.DeveloperOptionsActivity;
import com.google.android.gms.oss.licenses.OssLicensesMenuActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;

import client.backend.lookup.DirectoryServiceUrlHolder;

/**
 * The info icon of the login screen opens About (version, licence agreement, privacy policy,
 * third-party licences). Three taps on the About label open the developer options, where the
 * directory-service environment is switched. "Send diagnostic" offers the log to a mail app.
 */
@RunWith(RobolectricTestRunner.class)
public class AboutJobsTest {

    /**
     * JUnit makes a new instance for each test, so this is null except in the test that changes
     * the environment, and the cleanup then does nothing.
     */
    private String savedUrl;

    /**
     * Runs after every test, passed or failed, because DirectoryServiceUrlHolder is a shared
     * singleton and a switched URL would otherwise reach later tests in the same process.
     */
    @After
    public void restoreDirectoryUrl() {
        if (savedUrl != null) {
            DirectoryServiceUrlHolder.getInstance().setUrl(savedUrl);
        }
    }

    /** The login screen's info icon, followed into About. */
    static FragmentActivity openAbout() throws Exception {
        // The About activity comes from the intent that the info icon's click started; follow
        // returns its controller and get() the live activity.
        final Activity login = launch();
        click(login, R.id.imageView_fragmentLogin_about);
        return follow(login, AboutActivity.class).get();
    }

    /**
     * Fails with the tag as message when no fragment has it. The URL comes from the Robolectric
     * shadow of the WebView with id tabcontent inside the dialog, and dismiss plus idle remove the
     * fragment before the caller taps the next button.
     */
    private static String shownPage(FragmentActivity about, String tag) {
        final DialogFragment dialog = (DialogFragment) about.getSupportFragmentManager().findFragmentByTag(tag);
        assertNotNull(tag, dialog);
        assertTrue(dialog.getDialog().isShowing());
        final WebView page = dialog.getDialog().findViewById(android.R.id.tabcontent);
        final String url = shadowOf(page).getLastLoadedUrl();
        dialog.dismiss();
        idle();
        return url;
    }

    @Test
    public void aboutShowsVersionAndTheLegalTexts() throws Exception {
        final FragmentActivity about = openAbout();
        assertEquals(about.getString(R.string.generic_about), text(about, R.id.textView_toolbarActivityBase_title));
        // Debug builds add -SNAPSHOT to the version name, followed by the version code in
        // parentheses; for name 2.1 and code 57 in a debug build the label must end with
        // "2.1-SNAPSHOT (57)".
        assertTrue(text(about, R.id.textView_fragmentAbout_appVersionLabel)
                .endsWith(BuildConfig.VERSION_NAME + ("debug".equals(BuildConfig.BUILD_TYPE) ? "-SNAPSHOT" : "")
                        + " (" + BuildConfig.VERSION_CODE + ")"));

        click(about, R.id.button_fragmentAbout_licenseAgreement);
        final String eula = shownPage(about, LicenseAgreementDialogFragment.TAG);
        click(about, R.id.button_fragmentAbout_privacyPolicy);
        final String privacy = shownPage(about, PrivacyPolicyDialogFragment.TAG);
        assertEquals("file:///android_asset/legal/CLIQ_Go_EULA_Android_20210112.html", eula);
        assertEquals("file:///android_asset/legal/CLIQ_Go_Privacy_Policy_20180605.html", privacy);
        for (final String page : new String[] {eula, privacy}) {
            // Strips the asset prefix to get the asset path and reads one byte, so a URL naming a
            // missing or empty asset fails here, not only as a blank page.
            try (InputStream in = about.getAssets().open(page.substring("file:///android_asset/".length()))) {
                assertTrue(in.read() >= 0);
            }
        }

        click(about, R.id.button_fragmentAbout_thirdPartyLicenses);
        final ActivityController<OssLicensesMenuActivity> licences = follow(about, OssLicensesMenuActivity.class);
        // The licences button must start OssLicensesMenuActivity, and that activity must not
        // finish itself at once.
        assertFalse(licences.get().isFinishing());
    }

    @Test
    public void threeTapsOnTheLabelOpenDeveloperOptionsThatSwitchTheEnvironment() throws Exception {
        savedUrl = DirectoryServiceUrlHolder.getInstance().getUrl();
        final FragmentActivity about = openAbout();
        click(about, R.id.textView_fragmentAbout_label);
        click(about, R.id.textView_fragmentAbout_label);
        // After two taps nothing has been started; only the third tap opens the developer options.
        assertEquals(null, shadowOf(about).peekNextStartedActivity());
        click(about, R.id.textView_fragmentAbout_label);
        final ActivityController<DeveloperOptionsActivity> controller = follow(about, DeveloperOptionsActivity.class);
        final DeveloperOptionsActivity options = controller.get();
        final RadioButton production = options.findViewById(R.id.radioButton_fragmentDeveloperOptions_dsProd);
        final RadioButton staging = options.findViewById(R.id.radioButton_fragmentDeveloperOptions_dsStaging);
        final RadioButton reference = options.findViewById(R.id.radioButton_fragmentDeveloperOptions_dsRef);

        // Each radio tap must check only its own button and switch the holder's URL at once; for
        // staging the choice must also be written to the "__ds__" shared preferences under "URL".
        click(options, R.id.radioButton_fragmentDeveloperOptions_dsStaging);
        assertTrue(staging.isChecked());
        assertFalse(production.isChecked());
        assertFalse(reference.isChecked());
        assertEquals("https://staging.backend.example:443/", DirectoryServiceUrlHolder.getInstance().getUrl());
        assertEquals("https://staging.backend.example:443/", RuntimeEnvironment.getApplication()
                .getSharedPreferences("__ds__", 0).getString("URL", null));

        click(options, R.id.radioButton_fragmentDeveloperOptions_dsRef);
        assertTrue(reference.isChecked());
        assertFalse(staging.isChecked());
        assertEquals("https://reference.backend.example:443/", DirectoryServiceUrlHolder.getInstance().getUrl());

        click(options, R.id.radioButton_fragmentDeveloperOptions_dsProd);
        assertTrue(production.isChecked());
        assertFalse(reference.isChecked());
        // Production is compared with the holder's default URL rather than with a fixed string.
        assertEquals(DirectoryServiceUrlHolder.getInstance().getDefaultUrl(), DirectoryServiceUrlHolder.getInstance().getUrl());
        // Drives the options activity through pause, stop and destroy, so the test ends with it
        // torn down.
        controller.pause().stop().destroy();
    }

    @Test
    public void sendDiagnosticOffersTheLogToAMailApp() throws Exception {
        final FragmentActivity about = openAbout();
        click(about, R.id.button_fragmentAbout_sendDiagnostic);
        // The mail intent is not started within the click, so the test idles until the About
        // activity has started something and then takes that intent.
        idleUntil(() -> shadowOf(about).peekNextStartedActivity() != null);
        final Intent chooser = shadowOf(about).getNextStartedActivity();
        assertNotNull("no mail chooser", chooser);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(about.getString(R.string.log_file_mail_select_app),
                chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        // The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT; the subject and the
        // attached stream are checked on that inner intent.
        final Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals(about.getString(R.string.log_file_mail_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        final Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertNotNull("no log attached", log);
        assertEquals("content", log.getScheme());
        // The log must come as a content URI from the app's FileProvider authority; querying it
        // gives a row whose OpenableColumns.SIZE must be above zero.
        assertEquals("com.assaabloy.stg.cliq.go.android.fileprovider", log.getAuthority());
        try (Cursor file = about.getContentResolver().query(log, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertTrue("the attached log is empty", file.getLong(file.getColumnIndex(OpenableColumns.SIZE)) > 0);
        }
    }
}
