/*
 * Checks the cylinder list screen against the server's seed data. The test reaches the list
 * through the dashboard tile and runs CylindersIntentService itself so the rows get data. It then
 * switches the title spinner between filters and types a search. After each change it waits until
 * the rows differ before asserting, because updates arrive asynchronously. A row counts as shown
 * only if ActivationJobs.texts finds its text among the recycler view's views.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders;

import com.assaabloy.stg.cliq.go.android.ActivationJobs;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.main.CylinderKeyEditJobs;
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
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The dashboard's cylinder tile opens the list of system STANDINA's cylinders (Front door
 * and Server room installed, C-003 in stock); the title spinner filters it and the search narrows it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // a tall screen shows every row
public class CylinderListTest {

    /**
     * A fresh folder per test holds app and server state, so each run starts from the same seed.
     */
    @Rule
    public final TemporaryFolder stateDir = new TemporaryFolder();

    private CylinderKeyEditJobs jobs;

    @Before
    public void logIn() throws Exception {
        // Logs in and lands on the dashboard; jobs.home is the dashboard the test taps.
        jobs = CylinderKeyEditJobs.onDashboard(stateDir.getRoot().toPath());
    }

    @After
    public void stop() {
        // Stops what onDashboard started, after every test.
        jobs.stop();
    }

    @Test
    public void listsFiltersAndSearchesCylinders() throws Exception {
        // The tile is found by its text, which carries the count, so this tap depends on the seed
        // holding three cylinders.
        CylinderKeyEditJobs.tapText(jobs.home.findViewById(R.id.recyclerView_fragmentHome_navigation), "3 cylinders");
        final CylinderListActivity list = jobs.follow(jobs.home, CylinderListActivity.class).get();
        // The list screen starts CylindersIntentService; running it here is what fills the rows.
        LoginJobs.runStartedServices(CylindersIntentService.class);
        final View rows = list.findViewById(R.id.recyclerView_fragmentCylinderList);
        // Waits for Front door, an installed cylinder, since rows appear only after the service
        // result reaches the screen.
        CylinderKeyEditJobs.idleUntil("the list", () -> ActivationJobs.texts(rows).contains("Front door"));
        final List<String> all = ActivationJobs.texts(rows);
        assertTrue(all.toString(), all.containsAll(List.of("Front door", "Server room", "C-003")));

        ((Spinner) list.findViewById(R.id.spinner_toolbar_title)).setSelection(2);
        // Spinner position 2 is the in-stock filter; the wait ends once Front door drops out, then
        // C-003 must show and Server room must not.
        CylinderKeyEditJobs.idleUntil("the in-stock filter",
                () -> !ActivationJobs.texts(rows).contains("Front door"));
        List<String> shown = ActivationJobs.texts(rows);
        assertTrue(shown.toString(), shown.contains("C-003"));
        assertFalse(shown.toString(), shown.contains("Server room"));

        ((Spinner) list.findViewById(R.id.spinner_toolbar_title)).setSelection(1);
        // Position 1 is the installed filter; Front door returning marks the switch, then Server
        // room must show and C-003, in stock, must not.
        CylinderKeyEditJobs.idleUntil("the installed filter", () -> ActivationJobs.texts(rows).contains("Front door"));
        shown = ActivationJobs.texts(rows);
        assertTrue(shown.toString(), shown.contains("Server room"));
        assertFalse(shown.toString(), shown.contains("C-003"));

        // The search field is used only after the toolbar's search icon is clicked and the looper
        // idled, so setText reaches a live field.
        list.findViewById(R.id.imageView_toolbarActivityBase_search).performClick();
        ShadowLooper.idleMainLooper();
        ((EditText) list.findViewById(R.id.editText_expandableSearchView)).setText("server");
        // Advances 300 ms of looper time so any delayed handling of the typed text runs before the
        // wait.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        // "server" matches only Server room among the installed rows, so the wait ends when Front
        // door disappears.
        CylinderKeyEditJobs.idleUntil("the search", () -> !ActivationJobs.texts(rows).contains("Front door"));
        shown = ActivationJobs.texts(rows);
        assertTrue(shown.toString(), shown.contains("Server room"));
        assertFalse(shown.toString(), shown.contains("C-003"));
    }
}
