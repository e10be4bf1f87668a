/*
 * Walks the hand-out wizard from the dashboard tile through six pages: key, name, validity,
 * schedule, cylinder access and summary. On each page it checks one marker text before pressing
 * next. The name is typed straight into the name page's EditText, and both the summary and the
 * server must then show it. The final next starts the hand-out service, which is taken from the
 * queue, run and its result read. The chosen key is then fetched from the server to check its new
 * state and name.
 */
package com.assaabloy.stg.cliq.go.android.main.keys;

import com.assaabloy.stg.cliq.go.android.ActivationJobs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.domain.KeyDto;
import com.assaabloy.stg.cliq.go.android.main.home.HomeActivity;
import com.assaabloy.stg.cliq.go.android.main.keys.handout.KeyHandOutActivity;
import com.assaabloy.stg.cliq.go.android.main.keys.handout.services.HandoutIntentService;
import com.assaabloy.stg.cliq.go.android.main.login.LoginJobs;

import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * From the dashboard's "Hand out key" tile the wizard hands out the in-stock key A-004 under a
 * new name (key, name, validity, schedule, cylinder access, summary); the server then holds the key
 * as handed out under that name, and the wizard shows its success.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyHandOutWizardTest {

    @Rule
    public final TemporaryFolder stateDir = new TemporaryFolder();

    private LoginJobs jobs;

    @Before
    public void activateAlice() throws Exception {
        jobs = LoginJobs.start(stateDir.getRoot().toPath());
        jobs.activate(LoginJobs.ALICE, LoginJobs.PASSWORD);
    }

    @After
    public void stop() {
        KeyJobs.closeScreens();
        jobs.stop();
    }

    @Test
    public void handsOutAnInStockKeyUnderANewName() throws Exception {
        final HomeActivity home = KeyWizardJobs.dashboard();
        final KeyHandOutActivity wizard = KeyWizardJobs.tapTile(home, R.string.action_key_hand_out, KeyHandOutActivity.class);
        final View root = wizard.getWindow().getDecorView();
        // Only the in-stock keys are offered.
        assertTrue(ActivationJobs.texts(root).toString(), ActivationJobs.texts(root).containsAll(List.of("A-004", "A-005")));
        assertFalse(ActivationJobs.texts(root).contains("A-001"));

        // Ticking A-004 picks the key whose server record is read back at the end.
        KeyWizardJobs.tapRow(root, "A-004");
        KeyWizardJobs.next(wizard);
        ((EditText) wizard.findViewById(R.id.editText_fragmentHandoutName_dialogKeyEditName)).setText("Erik");
        KeyWizardJobs.next(wizard);
        // The validity, schedule and access pages keep their defaults; one text on each only
        // confirms which page is showing.
        assertTrue(ActivationJobs.texts(root).contains("Validity"));
        KeyWizardJobs.next(wizard);
        assertTrue(ActivationJobs.texts(root).contains("Schedule"));
        KeyWizardJobs.next(wizard);
        // A cylinder name on this page shows the access step lists the system's cylinders.
        assertTrue(ActivationJobs.texts(root).contains("Front door"));
        KeyWizardJobs.next(wizard);
        assertTrue(ActivationJobs.texts(root).toString(), ActivationJobs.texts(root).containsAll(List.of("Summary", "Erik", "A-004")));
        KeyWizardJobs.next(wizard);

        // The queued service must be the hand-out one; running it yields the wizard's result text.
        assertEquals("Saved.", KeyWizardJobs.runServiceAndReadResult(wizard,
                LoginJobs.nextStartedService(HandoutIntentService.class)));
        ShadowLooper.idleMainLooper();
        assertTrue("the wizard closes", wizard.isFinishing());
        // The key chosen on the first page is read back by its server id; it has moved from in
        // stock to HANDED_OUT.
        final KeyDto key = KeyWizardJobs.serverKey(KeyWizardJobs.STOCK_KEY);
        assertEquals("HANDED_OUT", key.getState());
        assertEquals("Erik", key.getName());
    }
}
