package com.assaabloy.stg.cliq.go.android.main.keys;

import com.assaabloy.stg.cliq.go.android.ActivationJobs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.main.home.HomeActivity;
import com.assaabloy.stg.cliq.go.android.main.keys.block.BlockKeyActivity;
import com.assaabloy.stg.cliq.go.android.main.keys.block.services.BlockIntentService;
import com.assaabloy.stg.cliq.go.android.main.login.LoginJobs;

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
 * From the dashboard's "Block key" tile the wizard blocks Alice's key A-001 (select the key,
 * see the affected cylinders, no updater key, summary); the server then holds the key as blocked.
 */
@RunWith(RobolectricTestRunner.class)
public class BlockKeyWizardTest {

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
    public void blocksAHandedOutKey() throws Exception {
        final HomeActivity home = KeyWizardJobs.dashboard();
        final BlockKeyActivity wizard = KeyWizardJobs.tapTile(home, R.string.action_key_block, BlockKeyActivity.class);
        final View root = wizard.getWindow().getDecorView();
        // Keys that are not blocked are offered; the blocked one and those in stock are not.
        assertTrue(ActivationJobs.texts(root).toString(), ActivationJobs.texts(root).containsAll(List.of("A-001", "A-002")));
        assertFalse(ActivationJobs.texts(root).contains("A-006"));
        KeyWizardJobs.tapRow(root, "A-001");
        KeyWizardJobs.next(wizard);
        assertTrue(ActivationJobs.texts(root).containsAll(List.of("Verify", "A-001")));
        KeyWizardJobs.next(wizard);
        // No key is chosen to carry the block to the cylinders: the user skips.
        assertTrue(ActivationJobs.texts(root).containsAll(List.of("Select key to update cylinders", "Skip")));
        KeyWizardJobs.next(wizard);
        assertTrue(ActivationJobs.texts(root).toString(),
                ActivationJobs.texts(root).containsAll(List.of("Summary", "A-001", "2 cylinders are affected")));
        KeyWizardJobs.next(wizard);

        assertEquals("The key is blocked. Cylinders are affected.", KeyWizardJobs.runServiceAndReadResult(wizard,
                LoginJobs.nextStartedService(BlockIntentService.class)));
        ShadowLooper.idleMainLooper();
        assertTrue("the wizard closes", wizard.isFinishing());
        assertEquals("BLOCKED", KeyWizardJobs.serverKey(KeyWizardJobs.ALICE_KEY).getState());
    }
}
