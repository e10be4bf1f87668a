/*
 * Covers two access-log paths: reading a cylinder's audit trail and running the four-step request
 * wizard from the dashboard. Setup starts a fresh environment, resets the access-log retriever by
 * reflection, logs Alice in and runs the cylinder and key services so the dashboard has data. The
 * package-visible helper openAccessLog builds the audit-trail activity straight from its intent
 * and runs the services it starts. The helper rows turns each adapter row into "first line |
 * second line" text. The wizard test ends by reloading the dashboard and opening the requested
 * cylinder's audit trail to see the pending request.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.accesslogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.assaabloy.stg.cliq.go.android.ActivationJobs;
import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.main.cylinders.services.CylindersIntentService;
import com.assaabloy.stg.cliq.go.android.main.cylinders.services.ReportingIntentService;
import com.assaabloy.stg.cliq.go.android.main.keys.services.KeysIntentService;
import com.assaabloy.stg.cliq.go.android.main.login.LoginJobs;
import com.assaabloy.stg.cliq.go.android.main.home.HomeActivity;
import com.assaabloy.stg.cliq.go.android.main.tasklist.TaskListJobsTest;
import com.assaabloy.stg.cliq.go.android.main.cylinders.accesslogs.request.AccessLogRequestActivity;
import com.assaabloy.stg.cliq.go.android.dataprovider.CylinderRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A cylinder's audit trail (from the cylinder details' access-log section) lists the rows
 * the administration server holds for that cylinder. The dashboard's "Request access log"
 * wizard (cylinder, check, carrier key, summary) asks the server for the cylinder's audit trail.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessLogJobsTest {

    /**
     * Seed cylinder ids: FRONT_DOOR has audit rows on the server, IN_STOCK is C-003, the cylinder
     * the wizard requests a log for.
     */
    static final String FRONT_DOOR = "c1000000-0000-4000-8000-000000000001";
    static final String IN_STOCK = "c1000000-0000-4000-8000-000000000003";

    @Rule
    public final TemporaryFolder stateDir = new TemporaryFolder();

    /**
     * Kept to stop the environment after each test.
     */
    private LoginJobs jobs;
    /**
     * The controller is kept so the wizard test can pause and resume the dashboard to force a
     * reload.
     */
    private ActivityController<HomeActivity> dashboard;
    private HomeActivity home;

    @Before
    public void logInAsAlice() throws Exception {
        // The environment is started on the per-test folder before anything reads app state.
        jobs = LoginJobs.start(stateDir.getRoot().toPath());
        // The access-log retriever keeps the connection it was made with (an earlier test's server): a new app process has none.
        final java.lang.reflect.Method reset = Class.forName(
                "com.assaabloy.stg.cliq.go.android.dataprovider.AccessLogRetrieverFactory$CallFromTestsOnly")
                .getDeclaredMethod("resetInstance");
        // resetInstance is not public, so access is opened before calling it statically with a
        // null target.
        reset.setAccessible(true);
        reset.invoke(null);
        // Alice is activated and then logged in, leaving every test on a live dashboard.
        jobs.activate(LoginJobs.ALICE, LoginJobs.PASSWORD);
        dashboard = LoginJobs.logInToDashboard(LoginJobs.PASSWORD);
        home = dashboard.get();
        // The dashboard starts both services after login; running them loads the keys and
        // cylinders the wizard later lists.
        LoginJobs.runStartedServices(CylindersIntentService.class, KeysIntentService.class);
    }

    @After
    public void stop() {
        jobs.stop();
    }

    /** Opens the audit trail of the cylinder as its details screen does and lets the app fetch it. */
    static ActivityController<CylinderEditAccessLogActivity> openAccessLog(String cylinderUuid) throws Exception {
        // Builds the screen directly from its intent instead of going through the details screen;
        // setup takes it through create, start and resume.
        final ActivityController<CylinderEditAccessLogActivity> controller = Robolectric.buildActivity(
                CylinderEditAccessLogActivity.class, new CylinderEditAccessLogActivityIntent(cylinderUuid)).setup();
        // Runs the reporting, cylinder and key services the screen has started, then idles so
        // their results reach the views.
        LoginJobs.runStartedServices(ReportingIntentService.class, CylindersIntentService.class, KeysIntentService.class);
        ActivationJobs.idle();
        return controller;
    }

    /**
     * Each row's view is built through the adapter instead of read from the ListView's children,
     * so rows outside the visible area count too; each becomes text such as "Alice | A-001".
     */
    static List<String> rows(CylinderEditAccessLogActivity activity) {
        final ListView list = activity.findViewById(R.id.listView_fragmentCylinderAccessLog);
        final List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            final View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.textView_listItemAccessLog_firstLine)).getText() + " | "
                    + ((TextView) row.findViewById(R.id.textView_listItemAccessLog_secondLine)).getText());
        }
        return rows;
    }

    @Test
    public void theAuditTrailShowsTheServersRowsForTheCylinder() throws Exception {
        final CylinderEditAccessLogActivity log = openAccessLog(FRONT_DOOR).get();
        // Title and header confirm that the screen opened Front door's audit trail.
        assertEquals(log.getString(R.string.generic_audit_trail), ActivationJobs.text(log, R.id.textView_toolbarActivityBase_title));
        assertEquals("Front door", ActivationJobs.text(log, R.id.textView_fragmentCylinderAccessLog_headerTitle));
        // The non-empty section shows because the server returned rows, and a new request is still
        // offered.
        assertTrue(log.findViewById(R.id.linearLayout_fragmentCylinderAccessLog_nonEmpty).isShown());
        assertTrue(log.findViewById(R.id.button_fragmentCylinderAccessLog_request).isShown());
        final List<String> rows = rows(log);
        // Newest first: yesterday 12:47 and 08:02, three days ago 16:20 (the key's block).
        assertEquals(java.util.Arrays.asList("Blocked (Lost key) | A-006", "Alice | A-001", "Blocked (Lost key) | A-006"), rows);
    }

    /**
     * Waits for the recycler list, finds the view holding the text, then climbs parents to the
     * first view with a click listener, since the matched text view itself may not take clicks; a
     * missing text fails with the list's texts in the message.
     */
    private static void tapRow(android.app.Activity activity, int recyclerId, String text) throws Exception {
        TaskListJobsTest.shownList(activity, recyclerId);
        View row = ActivationJobs.find(activity.findViewById(recyclerId), text);
        assertNotNull(text + " in " + ActivationJobs.texts(activity.findViewById(recyclerId)), row);
        while (!row.hasOnClickListeners()) {
            row = (View) row.getParent();
        }
        row.performClick();
        // Idling lets the click's effects reach the wizard before the next step reads it.
        ActivationJobs.idle();
    }

    @Test
    public void theRequestWizardAsksTheServerForTheAuditTrail() throws Exception {
        // The dashboard tile is found by its label, and the wizard it starts is returned once it
        // is up.
        final AccessLogRequestActivity wizard = TaskListJobsTest.tapTile(home,
                home.getString(R.string.cylinder_audit_trail_send_request), AccessLogRequestActivity.class).get();
        // Step 1: tapping C-003 selects the cylinder; the positive button moves to step 2, which
        // must show that cylinder.
        tapRow(wizard, R.id.recyclerView_fragmentAccessLogRequestSelectedCylinder, "C-003");
        ActivationJobs.click(wizard, R.id.button_buttonbarPositiveNegative_positive);
        assertTrue(ActivationJobs.texts(wizard.getWindow().getDecorView()).containsAll(Arrays.asList("Step 2 of 4", "C-003")));
        // Step 2 needs no input, so the positive button goes straight to the carrier-key choice.
        ActivationJobs.click(wizard, R.id.button_buttonbarPositiveNegative_positive);
        // Step 3: Alice's key is chosen; the summary must then list the cylinder, the owner and
        // the key number.
        tapRow(wizard, R.id.recyclerView_fragmentAccessLogRequestAssignKey, "Alice");
        ActivationJobs.click(wizard, R.id.button_buttonbarPositiveNegative_positive);
        assertTrue(ActivationJobs.texts(wizard.getWindow().getDecorView()).containsAll(
                Arrays.asList(wizard.getString(R.string.generic_summary), "C-003", "Alice", "A-001")));
        // The last positive click sends the request; the services started by then are run so the
        // outcome arrives.
        ActivationJobs.click(wizard, R.id.button_buttonbarPositiveNegative_positive);
        LoginJobs.runStartedServices(CylindersIntentService.class, KeysIntentService.class);
        // The success dialog closes by itself and the wizard ends with OK.
        assertTrue(wizard.isFinishing());
        // RESULT_OK is what the wizard hands back to the dashboard on success.
        assertEquals(android.app.Activity.RESULT_OK, org.robolectric.Shadows.shadowOf(wizard).getResultCode());

        // Back on the dashboard, which reloads from the server: the cylinder's audit trail shows the request.
        CylinderRepository.INSTANCE.clear();
        // With the cached cylinders cleared, cycling pause and resume makes the dashboard fetch
        // again, so the audit trail below reflects the server after the request.
        dashboard.pause().resume();
        LoginJobs.runStartedServices(CylindersIntentService.class, KeysIntentService.class);
        // C-003 now has a request with a carrier key on the server, so its screen opens in the
        // pending state.
        final CylinderEditAccessLogActivity log = openAccessLog(IN_STOCK).get();
        assertEquals("C-003", ActivationJobs.text(log, R.id.textView_fragmentCylinderAccessLog_headerTitle));
        // Requested, with a carrier key: only the first pending line.
        assertEquals(log.getString(R.string.cylinder_audit_trail_request_pending_body1),
                ActivationJobs.text(log, R.id.textView_fragmentCylinderAccessLog_bodyText));
        // In the pending state the cancel button and the task-list link take the place of the
        // request button.
        assertTrue(log.findViewById(R.id.button_fragmentCylinderAccessLog_requestCancel).isShown());
        assertTrue(!log.findViewById(R.id.button_fragmentCylinderAccessLog_request).isShown());
        assertTrue(log.findViewById(R.id.textView_fragmentCylinderAccessLog_linkToTaskList).isShown());
    }
}
