/*
 * Exercises the cylinder details screen in Robolectric, on a screen tall enough that no row needs
 * scrolling, starting from a dashboard that CylinderKeyEditJobs sets up with its state in a
 * temporary folder. Each change goes through the UI, then the test runs by hand the
 * CylindersIntentService start the app left and waits for the screen to show the result. The saved
 * record for the cylinder's id is read back with jobs.stored to check what the server kept.
 * saveName handles the name dialog shared by install and rename.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders;

import com.assaabloy.stg.cliq.go.android.ActivationJobs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.main.CylinderKeyEditJobs;
import com.assaabloy.stg.cliq.go.android.main.cylinders.details.CylinderDetailsActivity;
import com.assaabloy.stg.cliq.go.android.main.cylinders.details.CylinderEditNameDialogFragment;
import com.assaabloy.stg.cliq.go.android.main.cylinders.main.CylinderListActivity;
import com.assaabloy.stg.cliq.go.android.main.cylinders.services.CylindersIntentService;
import com.assaabloy.stg.cliq.go.android.main.login.LoginJobs;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * From the cylinder list the in-stock cylinder C-003 is opened, installed under a name,
 * renamed and put back in stock; each change is saved on the administration server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // a tall screen shows every row
public class CylinderDetailsTest {

    /**
     * Id of the cylinder listed as C-003, the key under which its stored record is read.
     */
    private static final String C003 = "c1000000-0000-4000-8000-000000000003";

    /**
     * A fresh folder for each test holds the state CylinderKeyEditJobs keeps; JUnit deletes it
     * after the test.
     */
    @Rule
    public final TemporaryFolder stateDir = new TemporaryFolder();

    private CylinderKeyEditJobs jobs;

    @Before
    public void logIn() throws Exception {
        jobs = CylinderKeyEditJobs.onDashboard(stateDir.getRoot().toPath());
    }

    /**
     * Stops what onDashboard started, after every test.
     */
    @After
    public void stop() {
        jobs.stop();
    }

    @Test
    public void installsRenamesAndPutsInStock() throws Exception {
        // Taps the dashboard entry by its text, which carries the cylinder count.
        CylinderKeyEditJobs.tapText(jobs.home.findViewById(R.id.recyclerView_fragmentHome_navigation), "3 cylinders");
        final CylinderListActivity list = jobs.follow(jobs.home, CylinderListActivity.class).get();
        // The list loads through the service, so its rows appear only after it runs; the test
        // waits until C-003 is among the row texts.
        LoginJobs.runStartedServices(CylindersIntentService.class);
        final View rows = list.findViewById(R.id.recyclerView_fragmentCylinderList);
        CylinderKeyEditJobs.idleUntil("the list", () -> ActivationJobs.texts(rows).contains("C-003"));
        CylinderKeyEditJobs.tapText(rows, "C-003");
        final CylinderDetailsActivity details = jobs.follow(list, CylinderDetailsActivity.class).get();

        // Install: the in-stock cylinder gets a name.
        final View install = details.findViewById(R.id.button_fragmentCylinderDetailsHeader_installButton);
        // An in-stock cylinder shows the install button; installing opens the name dialog, and
        // saving a name both names the cylinder and sets its state to INSTALLED.
        assertTrue(install.isShown());
        install.performClick();
        ShadowLooper.idleMainLooper();
        saveName(details, "Back door");
        assertEquals("Back door", jobs.stored("cylinders", C003).get("name").getAsString());
        assertEquals("INSTALLED", jobs.stored("cylinders", C003).get("state").getAsString());
        // Advances the main looper by a further five seconds of clock, so delayed UI updates have
        // run before the header and the button are checked.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("Back door", ((TextView) details.findViewById(R.id.textView_fragmentCylinderDetailsHeader_name)).getText().toString());
        assertFalse(install.isShown());

        // Rename.
        details.findViewById(R.id.constraintLayout_fragmentCylinderDetailsHeader_nameContainer).performClick();
        ShadowLooper.idleMainLooper();
        saveName(details, "Garage");
        assertEquals("Garage", jobs.stored("cylinders", C003).get("name").getAsString());
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertEquals("Garage", ((TextView) details.findViewById(R.id.textView_fragmentCylinderDetailsHeader_name)).getText().toString());

        // Put in stock, from the menu, confirmed.
        assertTrue(shadowOf(details).clickMenuItem(R.id.action_put_in_stock));
        ShadowLooper.idleMainLooper();
        final Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        ((AlertDialog) confirm).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        LoginJobs.runIntentService(LoginJobs.nextStartedService(CylindersIntentService.class));
        // The returning install button is the screen's sign that the cylinder is back in stock.
        CylinderKeyEditJobs.idleUntil("the install button", install::isShown);
        assertEquals("IN_STOCK", jobs.stored("cylinders", C003).get("state").getAsString());
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(install.isShown());
    }

    /** Types the name into the name dialog, taps Save and runs the service the app starts. */
    private static void saveName(CylinderDetailsActivity details, String name) throws Exception {
        // The name dialog may be added to the activity or to the child manager of one of its
        // fragments, so both levels are searched; without one the test fails with "no name
        // dialog".
        final DialogFragment dialog = (DialogFragment) details.getSupportFragmentManager().getFragments().stream()
                .flatMap(f -> java.util.stream.Stream.concat(java.util.stream.Stream.of(f), f.getChildFragmentManager().getFragments().stream()))
                .filter(f -> f instanceof CylinderEditNameDialogFragment).findFirst()
                .orElseThrow(() -> new AssertionError("no name dialog"));
        final EditText field = dialog.requireView().findViewById(R.id.editText_dialogEditNameCylinder);
        final View save = dialog.requireView().findViewById(R.id.textView_dialogEditName_save);
        // Save must open disabled and turn on only after the text changes.
        assertFalse("Save waits for an edit", save.isEnabled());
        field.setText(name);
        assertTrue(save.isEnabled());
        save.performClick();
        ShadowLooper.idleMainLooper();
        // Runs the save the app started, then waits until the header shows the new name.
        LoginJobs.runIntentService(LoginJobs.nextStartedService(CylindersIntentService.class));
        CylinderKeyEditJobs.idleUntil("the new name", () -> name.equals(((TextView) details.findViewById(
                R.id.textView_fragmentCylinderDetailsHeader_name)).getText().toString()));
    }
}
