/*
 * Changes one key's cylinder access from its details screen and checks the result in the server's
 * stored data rather than only in the UI. A CylinderKeyEditJobs instance built on the temporary
 * state folder logs in to the dashboard, opens key details and reads stored records; the after
 * hook stops it. The test waits for the cylinder rows and checks that Save stays disabled until a
 * row is ticked and that Back then asks. After saving it runs the started keys service and polls
 * the stored key until the cylinder shows up.
 */
package com.assaabloy.stg.cliq.go.android.main.keys;

import com.assaabloy.stg.cliq.go.android.ActivationJobs;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.main.CylinderKeyEditJobs;
import com.assaabloy.stg.cliq.go.android.main.keys.access.KeyEditCylinderAccessActivity;
import com.assaabloy.stg.cliq.go.android.main.keys.details.KeyDetailsActivity;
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
 * From Carl's key details (his key opens Front door only) the user opens the cylinder
 * access, ticks Server room and saves; the server's Carl key then lists Server room.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp") // a tall screen shows every row
public class KeyCylinderAccessTest {

    /**
     * Server ids, matched as substrings of the stored key's authorizations JSON.
     */
    private static final String SERVER_ROOM = "c1000000-0000-4000-8000-000000000002";
    private static final String CARL = "a1000000-0000-4000-8000-000000000002";

    @Rule
    public final TemporaryFolder stateDir = new TemporaryFolder();

    private CylinderKeyEditJobs jobs;

    @Before
    public void logIn() throws Exception {
        jobs = CylinderKeyEditJobs.onDashboard(stateDir.getRoot().toPath());
    }

    @After
    public void stop() {
        jobs.stop();
    }

    @Test
    public void givesCarlsKeyServerRoomAndSaves() throws Exception {
        final KeyDetailsActivity details = jobs.openKey("Carl");
        // A click on the header's access container starts the access screen; idling lets that
        // start be recorded before follow picks it up.
        details.findViewById(R.id.constraintLayout_fragmentKeyDetailsHeader_accessContainer).performClick();
        ShadowLooper.idleMainLooper();
        final KeyEditCylinderAccessActivity access = jobs.follow(details, KeyEditCylinderAccessActivity.class).get();
        final View rows = access.findViewById(R.id.recyclerView_fragmentKeyCylinderAccess);
        // The rows load asynchronously, so the test polls until a row showing the text exists.
        CylinderKeyEditJobs.idleUntil("the cylinder rows", () -> ActivationJobs.find(rows, "Server room") != null);
        // Checked before the tap, so a later true result can only come from this save.
        assertFalse(authorizes(CARL, SERVER_ROOM));

        final View save = access.findViewById(R.id.button_buttonbarPositiveNegative_positive);
        assertFalse("nothing changed yet", save.isEnabled());
        CylinderKeyEditJobs.tapText(rows, "Server room");
        assertTrue(save.isEnabled());
        // Back is tried while the change is still pending; the save below then runs on the same
        // screen.
        assertTrue("Back asks before dropping the change", CylinderKeyEditJobs.backAsks(access));
        save.performClick();
        ShadowLooper.idleMainLooper();
        // Save only starts the keys service. It is taken from the queue and run here, or the
        // server never receives the change.
        LoginJobs.runIntentService(LoginJobs.nextStartedService(KeysIntentService.class));
        CylinderKeyEditJobs.idleUntil("the server's Carl key", () -> authorizes(CARL, SERVER_ROOM));
        // Five seconds of main-looper time let delayed posts run before the screen's closing is
        // checked.
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue("the access screen closes after saving", access.isFinishing());
    }

    /**
     * Reports whether the cylinder id occurs anywhere in the stored key's authorizations array,
     * read as JSON text. A reflective lookup failure is rethrown as an AssertionError, so the
     * polling lambda needs no checked exception.
     */
    private boolean authorizes(String key, String cylinder) {
        try {
            return jobs.stored("keys", key).getAsJsonArray("authorizations").toString().contains(cylinder);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
