/*
 * Adds two Bluetooth PDs through BlePdRepositoryFactory's modifiable repository and marks only the
 * first as selected. It then resets the factory's instances to act as an app restart. Afterwards
 * the selection must list just that PD, with its name and a DISCONNECTED status, and the
 * repository must no longer hold the unselected one. Removing the selection and restarting again
 * must leave the selection empty and the repository without that PD. The factory is also reset
 * after the test, so no instance leaks into later tests.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.assaabloy.stg.cliq.go.android.domain.AbstractKeyContainer;
import com.assaabloy.stg.cliq.go.android.domain.BleIdentity;
import com.assaabloy.stg.cliq.go.android.domain.UnmodifiableSelectionRepository;

import app.cache.notify.MacAddress;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The Bluetooth PD the user selects stays selected after the app restarts (a new repository reads
 * the selection back from SelectedBlePdDatabase), and is forgotten once removed.
 */
@RunWith(RobolectricTestRunner.class)
public class BlePdSelectionTest {

    /**
     * Two addresses that differ only in the last byte. The first is selected, the second is only
     * added to the repository.
     */
    private static final MacAddress SELECTED = new MacAddress("C0:FF:EE:00:00:01");
    private static final MacAddress ONLY_SEEN = new MacAddress("C0:FF:EE:00:00:02");

    /**
     * Resets the factory even when an assertion fails, so the next test starts from new instances.
     */
    @After
    public void tearDown() {
        BlePdRepositoryFactory.CallFromTestsOnly.resetInstance();
    }

    @Test
    public void selectedPdIsKeptAcrossRestartAndForgottenOnRemoval() {
        BlePd selected = new BlePd(new BleIdentity(SELECTED.toString(), "PD one", -70));
        BlePdRepositoryFactory.getModifiableRepository().add(selected);
        BlePdRepositoryFactory.getModifiableRepository().add(new BlePd(new BleIdentity(ONLY_SEEN.toString(), "PD two", -70)));
        // Only this PD is marked as selected. The second one stays a plain repository entry, like
        // a PD only seen in a scan.
        BlePdRepositoryFactory.getModifiableSelectionRepository().addSelected(selected);

        restartApp();
        UnmodifiableSelectionRepository<MacAddress, BlePd> afterRestart = BlePdRepositoryFactory.getSelectionRepository();
        // The list must hold exactly one PD with this address, not just contain it.
        assertEquals(Collections.singletonList(SELECTED), macAddresses(afterRestart.listSelected()));
        assertEquals("PD one", afterRestart.nullSafeGetSelected(SELECTED).getName());
        // The status after the restart is expected to be DISCONNECTED.
        assertEquals(AbstractKeyContainer.State.DISCONNECTED, afterRestart.getSelected(SELECTED).getStatus());
        assertFalse("a PD only seen in a scan is not kept", BlePdRepositoryFactory.getRepository().contains(ONLY_SEEN));

        BlePdRepositoryFactory.getModifiableSelectionRepository().removeSelected(SELECTED);
        // The removal must show at once, before any restart.
        assertFalse("a removed PD is still selected", BlePdRepositoryFactory.getSelectionRepository().containsSelected(SELECTED));
        restartApp();
        assertTrue(BlePdRepositoryFactory.getSelectionRepository().isEmptySelection());
        assertFalse(BlePdRepositoryFactory.getRepository().contains(SELECTED));
    }

    /** What a new process sees: the in-memory repository is gone, the stored selection is not. */
    private static void restartApp() {
        // Drops the factory's instances. The next getter call builds new ones, which must take the
        // selection from storage.
        BlePdRepositoryFactory.CallFromTestsOnly.resetInstance();
    }

    /**
     * Maps PDs to their MAC addresses in list order, so a whole selection can be compared with one
     * assertEquals.
     */
    private static List<MacAddress> macAddresses(List<BlePd> pds) {
        List<MacAddress> result = new ArrayList<>();
        for (BlePd pd : pds) {
            result.add(pd.getMacAddress());
        }
        return result;
    }
}
