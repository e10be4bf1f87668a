/*
 * Drives the key-access edit of one cylinder end to end under Robolectric. CylinderKeyEditJobs
 * lands on a logged-in dashboard built on a fresh state folder. The test opens the cylinder, moves
 * to the access screen, toggles one key and saves. It then runs the key service by hand and polls
 * the server's stored key until its authorizations name the cylinder. The main looper is idled
 * between steps because nothing queued there runs by itself in the test, so clicks, started
 * activities and posted work only take effect when idled.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders;

import com.assaabloy.stg.cliq.go.android.ActivationJobs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.main.CylinderKeyEditJobs;
import com.assaabloy.stg.cliq.go.android.main.cylinders.access.CylinderEditKeyAccessActivity;
import com.assaabloy.stg.cliq.go.android.main.cylinders.details.CylinderDetailsActivity;
import com.assaabloy.stg.cliq.go.android.main.keys.services.KeysIntentService;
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

/**
 * From Server room's details the user opens which keys open it, ticks Carl's key (it opens
 * only Front door) and saves; the server's Carl key then lists Server room, and the screen closes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // a tall screen shows every row
public class CylinderKeyAccessTest {

    /**
     * Cylinder id that authorizes looks for, as a substring, in the key's stored authorizations.
     */
    private static final String SERVER_ROOM = "c1000000-0000-4000-8000-000000000002";
    /**
     * Id of Carl's key, used to read that key's record from the server store after saving.
     */
    private static final String CARL = "a1000000-0000-4000-8000-000000000002";

    /**
     * Each test gets its own empty folder for app and server state, removed afterwards, so saved
     * data never carries between runs.
     */
    @Rule
    public final TemporaryFolder stateDir = new TemporaryFolder();

    private CylinderKeyEditJobs jobs;

    @Before
    public void logIn() throws Exception {
        // Every test starts logged in on the dashboard, built on that folder; the same object is
        // used by the test and by stop.
        jobs = CylinderKeyEditJobs.onDashboard(stateDir.getRoot().toPath());
    }

    @After
    public void stop() {
        // Shuts down what onDashboard started, and runs even when the test fails.
        jobs.stop();
    }

    @Test
    public void givesCarlsKeyAccessAndSaves() throws Exception {
        final CylinderDetailsActivity details = jobs.openCylinder("Server room");
        // The header's access section opens the key-access screen; idling records the started
        // activity so follow can pick it up.
        details.findViewById(R.id.constraintLayout_fragmentCylinderDetailsHeader_accessContainer).performClick();
        ShadowLooper.idleMainLooper();
        // follow takes the activity the details screen started and brings it up, so its views
        // exist before the rows are read.
        final CylinderEditKeyAccessActivity access = jobs.follow(details, CylinderEditKeyAccessActivity.class).get();
        final View rows = access.findViewById(R.id.recyclerView_fragmentCylinderKeyAccess);
        // Rows fill in asynchronously, so the test polls until Carl's row exists instead of
        // reading the list at once.
        CylinderKeyEditJobs.idleUntil("the key rows", () -> ActivationJobs.find(rows, "Carl") != null);
        // The note view sits beside the name inside the row's parent; GONE means Carl's key has no
        // block entry.
        assertEquals("a key with no block entry shows no note", View.GONE, ((View) ActivationJobs.find(rows, "Carl")
                .getParent()).findViewById(R.id.textView_listItemEditKeyAccess_loalstate).getVisibility());
        final View save = access.findViewById(R.id.button_buttonbarPositiveNegative_positive);

        // Save stays disabled until the selection differs from what was loaded; one tap on Carl's
        // row enables it.
        assertFalse("nothing changed yet", save.isEnabled());
        CylinderKeyEditJobs.tapText(rows, "Carl");
        assertTrue(save.isEnabled());
        // Checked while the change is still unsaved, so Back has to prompt instead of closing.
        assertTrue("Back asks before dropping the change", CylinderKeyEditJobs.backAsks(access));
        save.performClick();
        ShadowLooper.idleMainLooper();
        // Saving starts KeysIntentService, which does not run on its own here; running it sends
        // the change to the server.
        LoginJobs.runIntentService(LoginJobs.nextStartedService(KeysIntentService.class));
        CylinderKeyEditJobs.idleUntil("the server's Carl key",
                () -> authorizes(CARL, SERVER_ROOM));
        // Advances five seconds of main-looper time so work posted with a delay after saving runs
        // before the finishing check.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue("the access screen closes after saving", access.isFinishing());
    }

    /**
     * Reads the key's record from the server store and tests whether its authorizations array, as
     * JSON text, contains the cylinder id; an array holding Server room's id makes
     * authorizes(CARL, SERVER_ROOM) true.
     */
    private boolean authorizes(String key, String cylinder) {
        try {
            return jobs.stored("keys", key).getAsJsonArray("authorizations").toString().contains(cylinder);
        } catch (ReflectiveOperationException e) {
            // A reflective failure means the store cannot be read, so the test fails at once
            // instead of returning false and letting idleUntil keep polling.
            throw new AssertionError(e);
        }
    }
}
