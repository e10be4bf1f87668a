package com.assaabloy.stg.cliq.go.android.main.cylinders.accesslogs;

import static org.junit.Assert.assertEquals;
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
import java.util.List;

/**
 * J27: a cylinder's audit trail (from the cylinder details' access-log section) lists the rows
 * the administration server holds for that cylinder.
 */
@RunWith(RobolectricTestRunner.class)
public class AccessLogJobsTest {

    static final String FRONT_DOOR = "c1000000-0000-4000-8000-000000000001";

    @Rule
    public final TemporaryFolder stateDir = new TemporaryFolder();

    private LoginJobs jobs;

    @Before
    public void logInAsAlice() throws Exception {
        jobs = LoginJobs.start(stateDir.getRoot().toPath());
        jobs.activate(LoginJobs.ALICE, LoginJobs.PASSWORD);
        LoginJobs.logInToDashboard(LoginJobs.PASSWORD);
        LoginJobs.runStartedServices(CylindersIntentService.class, KeysIntentService.class);
    }

    @After
    public void stop() {
        jobs.stop();
    }

    /** Opens the audit trail of the cylinder as its details screen does and lets the app fetch it. */
    static ActivityController<CylinderEditAccessLogActivity> openAccessLog(String cylinderUuid) throws Exception {
        final ActivityController<CylinderEditAccessLogActivity> controller = Robolectric.buildActivity(
                CylinderEditAccessLogActivity.class, new CylinderEditAccessLogActivityIntent(cylinderUuid)).setup();
        LoginJobs.runStartedServices(ReportingIntentService.class, CylindersIntentService.class, KeysIntentService.class);
        ActivationJobs.idle();
        return controller;
    }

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
        assertEquals(log.getString(R.string.generic_audit_trail), ActivationJobs.text(log, R.id.textView_toolbarActivityBase_title));
        assertEquals("Front door", ActivationJobs.text(log, R.id.textView_fragmentCylinderAccessLog_headerTitle));
        assertTrue(log.findViewById(R.id.linearLayout_fragmentCylinderAccessLog_nonEmpty).isShown());
        assertTrue(log.findViewById(R.id.button_fragmentCylinderAccessLog_request).isShown());
        final List<String> rows = rows(log);
        // Newest first: yesterday 12:47 and 08:02, three days ago 16:20 (the key's block).
        assertEquals(java.util.Arrays.asList("Blocked (Lost key) | A-006", "Alice | A-001", "Blocked (Lost key) | A-006"), rows);
    }
}
