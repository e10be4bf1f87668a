/*
 * Builds seven keys, each differing from an up-to-date baseline in one way, serves them through
 * ServedKeysCwmConnection and loads them into KeyRepository with refreshAll. For each case, in
 * insertion order, the key's identity is shown to UsbPdService as inserted into a connected PD via
 * onChanged. The test notes whether exactly one UsbPdRequestStartUpdate for SERIAL reached the
 * event bus, then reports the PD empty again. Only the validity, schedule and authorization
 * changes of keys in the session's AA code and MKS name must lead to a request. setUp replaces the
 * event bus, session and PD repository, and tearDown restores each of them and the key
 * repository's connection.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.usb.pd;

import static org.junit.Assert.assertEquals;

import com.assaabloy.stg.cliq.go.android.EventBusProvider;
import com.assaabloy.stg.cliq.go.android.backend.administration.CwmConnection;
import com.assaabloy.stg.cliq.go.android.backend.administration.ServedKeysCwmConnection;
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepository;
import com.assaabloy.stg.cliq.go.android.domain.AuthorizationEntry;
import com.assaabloy.stg.cliq.go.android.domain.KeyDto;
import com.assaabloy.stg.cliq.go.android.domain.LoalEntryDto;
import com.assaabloy.stg.cliq.go.android.domain.ScheduleDto;
import com.assaabloy.stg.cliq.go.android.domain.Validity;
import com.assaabloy.stg.cliq.go.android.domain.ValidityTuple;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd.UsbPdRequestStartUpdate;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.UsbPd;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.UsbPdRepositoryFactory;
import com.assaabloy.stg.cliq.go.android.keyupdater.state.KeyContainerStatusRegister;
import com.assaabloy.stg.cliq.go.android.session.SessionInfo;
import com.assaabloy.stg.cliq.go.android.session.SessionInformationSingleton;

import android.os.Handler;

import app.cache.notify.Percentage;
import app.cache.notify.Version;
import app.chain.ble.CommandFactory;
import app.key.CliqIdentity;
import app.key.CliqKey;
import app.key.FunctionCode;
import app.key.PaddedMksName;
import d.a.a.a.e.usb.UsbCliqPd;
import d.a.a.a.e.usb.UsbPdConnection;
import usb.queue.CommandQueue;
import usb.state.ConnectionState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * A key put into a connected USB PD goes through UsbPdService's identification, the point where
 * the app decides on its own whether to program it: only a key of the logged-in system whose
 * desired state (validity, schedule, authorizations) differs from the programmed one is updated.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyNeedsUpdateTest {

    /**
     * Serial number shared by the registered UsbPd and ConnectedPd. An update request counts only
     * when it carries this value.
     */
    private static final String SERIAL = "PD-0001";
    /**
     * The session's system. Cases 5 and 6 change one of these two values, and those keys must not
     * be updated.
     */
    private static final int SESSION_AA_CODE = 42;
    private static final String SESSION_MKS = "ABC";
    private static final String WEEKDAYS = "R/-MTWTF-T08:00/T17:00";

    /**
     * Filled by onEvent from the event bus and cleared before each case.
     */
    private final List<String> updateRequests = new ArrayList<>();
    private UsbPdService service;
    /**
     * The connection KeyRepository held before the test, put back in tearDown.
     */
    private CwmConnection appConnection;

    @Before
    public void setUp() {
        // A new EventBus keeps other tests' subscribers away. Registering this test lets onEvent
        // receive the update requests.
        EventBusProvider.CallFromTestsOnly.setEventBus(new EventBus());
        EventBusProvider.register(this);
        appConnection = KeyRepository.INSTANCE.getCwmConnection();
        // Session for Alice with AA code 42 and MKS "ABC", the values the keys are matched
        // against.
        SessionInformationSingleton.getInstance().initialize(
                new SessionInfo(TimeZone.getDefault(), "Alice", SESSION_AA_CODE, SESSION_MKS, new Date()));
        // The PD repository starts with exactly one PD, whose serial is the one ConnectedPd
        // reports.
        UsbPdRepositoryFactory.CallFromTestsOnly.resetInstance();
        UsbPdRepositoryFactory.getModifiableRepository().add(new UsbPd(SERIAL));
        service = new UsbPdService(new KeyContainerStatusRegister());
        // Only the decision is under test: the update itself would need a real USB device.
        EventBusProvider.unregister(service);
    }

    @After
    public void tearDown() {
        // Undoes setUp: clears the cached keys, restores the connection, forgets the shared HTTP
        // clients, ends the session, and resets the PD repository and the event bus.
        KeyRepository.INSTANCE.clear();
        KeyRepository.INSTANCE.setCwmConnection(appConnection);
        ServedKeysCwmConnection.forgetSharedConnection();
        SessionInformationSingleton.getInstance().deinitialize();
        UsbPdRepositoryFactory.CallFromTestsOnly.resetInstance();
        EventBusProvider.CallFromTestsOnly.resetEventBus();
    }

    /**
     * Records the serial of each update request the service posts.
     */
    @Subscribe
    public void onEvent(UsbPdRequestStartUpdate event) {
        updateRequests.add(event.getSerialNumber());
    }

    @Test
    public void onlyKeysOfTheSessionSystemWhoseDesiredStateDiffersAreUpdated() throws Exception {
        // Baseline: programmed and desired validity, schedule and authorizations are all equal, so
        // no update is due.
        KeyDto upToDate = key(1, SESSION_AA_CODE, SESSION_MKS);
        KeyDto newValidity = key(2, SESSION_AA_CODE, SESSION_MKS);
        newValidity.setValidityDesired(Validity.NEVER);
        KeyDto newSchedule = key(3, SESSION_AA_CODE, SESSION_MKS);
        newSchedule.setScheduleDesiredIntervals(Collections.emptyList());
        KeyDto newAuthorization = key(4, SESSION_AA_CODE, SESSION_MKS);
        newAuthorization.addDesiredAuthorization("cyl-2");
        // AA code 43 instead of 42, with a changed validity that must still not trigger an update.
        KeyDto otherAaCode = key(5, SESSION_AA_CODE + 1, SESSION_MKS);
        otherAaCode.setValidityDesired(Validity.NEVER);
        KeyDto otherMks = key(6, SESSION_AA_CODE, "XYZ");
        otherMks.setValidityDesired(Validity.NEVER);
        // Programmed and desired schedules are the same two-element list, each with WEEKDAYS
        // twice, so this key must still count as up to date.
        KeyDto repeatedInterval = key(7, SESSION_AA_CODE, SESSION_MKS);
        repeatedInterval.getSchedule().setProgrammedIntervals(Arrays.asList(WEEKDAYS, WEEKDAYS));
        repeatedInterval.setScheduleDesiredIntervals(Arrays.asList(WEEKDAYS, WEEKDAYS));

        // LinkedHashMap keeps insertion order, so the names in updated come out in the order of
        // the expected list.
        Map<String, KeyDto> cases = new LinkedHashMap<>();
        cases.put("up to date", upToDate);
        cases.put("validity changed", newValidity);
        cases.put("schedule changed", newSchedule);
        cases.put("authorization added", newAuthorization);
        cases.put("other AA code, validity changed", otherAaCode);
        cases.put("other MKS, validity changed", otherMks);
        cases.put("same interval twice, up to date", repeatedInterval);
        // refreshAll fetches the seven keys through getKeys and fills the key cache, as after a
        // login.
        KeyRepository.INSTANCE.setCwmConnection(new ServedKeysCwmConnection(new ArrayList<>(cases.values())));
        KeyRepository.INSTANCE.refreshAll();

        List<String> updated = new ArrayList<>();
        for (Map.Entry<String, KeyDto> c : cases.entrySet()) {
            // Cleared for each case, so a request counts only for the key now being inserted.
            updateRequests.clear();
            // The inserted key carries this case's identity. The other constructor arguments are
            // the same for every case.
            CliqKey inserted = new CliqKey(c.getValue().getCliqIdentity(), "M",
                    Percentage.HUNDRED, new Version(1, 0, 0));
            service.onChanged(new ConnectedPd(inserted));
            // Counts as updated only when exactly one request for SERIAL arrived. No request, two
            // requests or another serial do not count.
            if (updateRequests.equals(Collections.singletonList(SERIAL))) {
                updated.add(c.getKey());
            }
            // Reports the PD without a key before the next case is inserted.
            service.onChanged(new ConnectedPd(null));
        }

        // Expected: cases 2, 3 and 4, in insertion order.
        assertEquals(Arrays.asList("validity changed", "schedule changed", "authorization added"), updated);
    }

    /** A key as the server sends it when nothing is waiting to be programmed. */
    private static KeyDto key(int uid, int aaCode, String mks) {
        // Programmed and desired schedules both hold WEEKDAYS once.
        ScheduleDto schedule = new ScheduleDto();
        schedule.setProgrammedIntervals(Collections.singletonList(WEEKDAYS));
        schedule.setDesiredIntervals(Collections.singletonList(WEEKDAYS));
        // A single authorization for "cyl-1", already CURRENT.
        LoalEntryDto authorization = new LoalEntryDto("cyl-1");
        authorization.setState(AuthorizationEntry.CURRENT);
        // %-15s pads the MKS name with trailing spaces to 15 characters, so "ABC" becomes "ABC"
        // plus 12 spaces, matching the padded form.
        CliqIdentity identity = new CliqIdentity(aaCode,
                PaddedMksName.ofPadded(String.format("%-15s", mks)), FunctionCode.TK, 1, uid);
        // The uuid, name and marking are derived from uid, for example uid 2 gives "key-2", "Key
        // 2" and "M-2". Both validities are ALWAYS.
        return new KeyDto("key-" + uid, "1", KeyDto.STATE_HANDED_OUT, "Key " + uid, "M-" + uid,
                identity, new ValidityTuple(Validity.ALWAYS, Validity.ALWAYS), schedule,
                Collections.singletonList(authorization));
    }

    /** Test double: an attached, connected USB PD holding the given key (or none). */
    private static final class ConnectedPd extends UsbPdConnection {
        /**
         * Built once and returned as both the current and the fallback configuration.
         */
        private final UsbCliqPd config;

        ConnectedPd(CliqKey key) {
            // Configuration for SERIAL with version 2.0.0 and the given key. Passing null models a
            // PD with no key inserted.
            config = new UsbCliqPd(SERIAL, new Version(2, 0, 0), key);
        }

        /**
         * Reports a PD that is attached and connected and that accepts connect and disconnect
         * calls without doing anything.
         */
        @Override public boolean isConnected() { return true; }
        @Override public UsbCliqPd getConfig() { return config; }
        @Override public UsbCliqPd getFallbackConfig() { return config; }
        @Override public String getSerialNumber() { return SERIAL; }
        @Override public boolean isAttached() { return true; }
        @Override public ConnectionState getState() { return ConnectionState.CONNECTED; }
        @Override public boolean connect() { return true; }
        @Override public boolean disconnect() { return true; }
        /**
         * No command helper, queue or handler is supplied, so nothing can be sent to a device.
         */
        @Override protected CommandFactory getHelper() { return null; }
        @Override protected CommandQueue getEventSender() { return null; }
        @Override protected Handler getHandler() { return null; }
        /**
         * Listener registration and change hooks do nothing, and isBusy always reports idle.
         */
        @Override public void addListener(ConnectionListener listener) { }
        @Override protected void notifyListenerAdded(ConnectionListener listener) { }
        @Override protected void onPdChanged(UsbCliqPd pd) { }
        @Override protected void clearState() { }
        @Override protected boolean isBusy() { return false; }
        @Override public void removeListener(ConnectionListener listener) { }
        @Override protected void notifyListenerRemoved(ConnectionListener listener) { }
    }
}
