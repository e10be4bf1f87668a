/*
 * Shows a sliding panel for the first connected key container, either a Bluetooth or a USB PD,
 * with its key name, marking, battery, firmware and identity, coloured by its update state.
 * Connection and status callbacks from the two registers, and event bus messages, all lead to
 * showPdIfAvailable, which picks the first entry of connectedPds and redraws the panel from fresh
 * repository and register lookups. Listeners are registered in onResume and removed in onPause,
 * and connectedPds is rebuilt on each resume. Update success or failure is kept for five seconds
 * as a timestamped TempState, and a delayed redraw clears it.
 */
package com.assaabloy.stg.cliq.go.android.main.home;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import androidx.core.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import app.cache.notify.MacAddress;
import app.key.CliqIdentity;
import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.TimeUtil;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepositoryFactory;
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository;
import com.assaabloy.stg.cliq.go.android.domain.AbstractKeyContainer;
import com.assaabloy.stg.cliq.go.android.domain.KeyContainerId;
import com.assaabloy.stg.cliq.go.android.domain.KeyDto;
import com.assaabloy.stg.cliq.go.android.domain.UnmodifiableSelectionRepository;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.external.UpdateFailed;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.external.UpdateSucceeded;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.AvailableKeyService;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePd;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePdRepositoryFactory;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.UsbPd;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.UsbPdRepositoryFactory;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.pd.BlePdStatus;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.usb.pd.UsbPdStatus;
import com.assaabloy.stg.cliq.go.android.keyupdater.state.ConnectedDeviceRegister;
import com.assaabloy.stg.cliq.go.android.keyupdater.state.KeyContainerStatusRegister;
import com.assaabloy.stg.cliq.go.android.main.keys.messages.KeysRefreshedSucceeded;
import com.assaabloy.stg.cliq.go.android.main.util.AnimatorUtil;
import com.assaabloy.stg.cliq.go.android.main.util.AssaAbloyFontHelper;
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil;
import com.assaabloy.stg.cliq.go.android.main.util.OnAnimationDoneAnimatorListener;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as listener for both registers under the key TAG, so the same key must be used to
 * unregister in onPause.
 */
public class PdFragment extends Fragment implements KeyContainerStatusRegister.Listener, ConnectedDeviceRegister.KeyContainerListener {

    /**
     * Serves as both the log tag and the registration key given to both registers.
     */
    static final String TAG = "PdFragment";
    /**
     * Sets both how long a TempState counts as valid and the delay of the follow-up redraw in
     * setTempState, so the redraw lands when the state has just expired.
     */
    private static final long TEMP_STATE_DISPLAY_TIME_MILLIS = 5000;
    private static final long SLIDE_IN_DURATION_MILLIS = 1000;
    private static final long SLIDE_OUT_DURATION_MILLIS = 500;
    private static final long STATUS_BOUNCE_DURATION_MILLIS = 1000;
    private static final long STATUS_FADE_OUT_DURATION_MILLIS = 300;
    /**
     * Written into the info fields to blank them when no key details are known.
     */
    private static final String NO_TEXT = "";
    private final Logger logger = new Logger(this, TAG);
    private final KeyContainerStatusRegister keyContainerStatusRegister;
    private final ConnectedDeviceRegister connectedDeviceRegister;
    /**
     * Keeps insertion order, so the display always shows the earliest added container still
     * connected; adding an equal container again is rejected and reports no change.
     */
    private final LinkedHashSet<AbstractKeyContainer> connectedPds = new LinkedHashSet<>();
    /**
     * Entries are only removed lazily, by getTempState once they have expired.
     */
    private final Map<KeyContainerId, TempState> tempStates = new HashMap<>();
    private final ViewHolder viewHolder = new ViewHolder();
    /**
     * Posts to the main looper so delayed redraws touch views on the UI thread; onDestroyView
     * clears its queue.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UnmodifiableSelectionRepository<MacAddress, BlePd> blePdRepository = BlePdRepositoryFactory.getSelectionRepository();
    private final UnmodifiableSelectionRepository<String, UsbPd> usbPdRepository = UsbPdRepositoryFactory.getSelectionRepository();
    private final Repository<KeyDto> keyRepository = KeyRepositoryFactory.create();
    /**
     * Becomes true when a slide-in starts and false only when a slide-out has finished, so it
     * stays true during the slide-out.
     */
    private boolean pdVisible;
    private ObjectAnimator slideInAnimator;
    private ObjectAnimator slideOutAnimator;

    public PdFragment() {
        // The registers come from the shared service at construction, and the status register is
        // reached through the connected device register.
        AvailableKeyService availableKeyService = AvailableKeyService.getInstance();
        this.connectedDeviceRegister = availableKeyService.getConnectedDeviceRegister();
        this.keyContainerStatusRegister = connectedDeviceRegister.getKeyContainerStatusRegister();
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        logger.debug(String.format("onCreate(savedInstanceState=[%s])", savedInstanceState));
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        logger.debug(String.format("onCreateView(inflater=[%s], container=[%s], savedInstanceState=[%s])", inflater, container, savedInstanceState));
        // Not attached to the container here; the fragment framework adds the returned view
        // itself.
        View rootView = inflater.inflate(R.layout.fragment_pd_content, container, false);
        viewHolder.pdIcon = (TextView) rootView.findViewById(R.id.fragment_pd_icon);
        viewHolder.updatingIcon = (TextView) rootView.findViewById(R.id.fragment_pd_icon_updating);
        // Built once per view; showUpdatingIcon starts it and hideUpdatingIcon cancels it.
        viewHolder.updatingIconAnimator = AnimatorUtil.getRotationAnimator(viewHolder.updatingIcon);
        viewHolder.connectionStatus = (TextView) rootView.findViewById(R.id.fragment_pd_key_status_textview);
        viewHolder.keyName = (TextView) rootView.findViewById(R.id.fragment_pd_name_textview);
        viewHolder.keyMarking = (TextView) rootView.findViewById(R.id.fragment_pd_key_marking_textview);
        viewHolder.batteryInfo = (TextView) rootView.findViewById(R.id.fragment_pd_key_inserted_battery_textview);
        viewHolder.firmwareInfo = (TextView) rootView.findViewById(R.id.fragment_pd_firmware_textview);
        viewHolder.mksInfo = (TextView) rootView.findViewById(R.id.fragment_pd_key_inserted_mks_textview);
        viewHolder.statusIcon = (TextView) rootView.findViewById(R.id.key_status_icon);
        // The icon view shows glyphs from icon font strings such as the Bluetooth and USB icons,
        // so it needs the icon font.
        AssaAbloyFontHelper.applyFontAwesome(viewHolder.pdIcon);
        return rootView;
    }

    @Override
    public void onResume() {
        logger.debug("onResume()");
        super.onResume();
        // Listeners are registered before the connected list is read, so a container connecting in
        // between is not missed; if it is reported twice, the set ignores the duplicate.
        keyContainerStatusRegister.registerListener(TAG, this);
        connectedDeviceRegister.registerKeyContainerListener(TAG, this);
        // Rebuilt from scratch because connection callbacks were not received while paused.
        initConnectedPds();
        showPdIfAvailable();
        EventBusProvider.registerIfNotRegistered(this);
    }

    /**
     * Ids whose container has no selected entry in its repository are skipped, so the set can hold
     * fewer entries than the register reports.
     */
    private void initConnectedPds() {
        connectedPds.clear();
        for (KeyContainerId keyContainerId : connectedDeviceRegister.getConnectedKeyContainerIds()) {
            addConnectedPd(keyContainerId);
        }
    }

    @Override
    public void onPause() {
        logger.debug("onPause()");
        // Unsubscribes before the base call so no event or callback arrives for a paused fragment.
        EventBusProvider.unregisterIfRegistered(this);
        keyContainerStatusRegister.unregisterListener(TAG);
        connectedDeviceRegister.unregisterKeyContainerListener(TAG);
        super.onPause();
    }

    /**
     * A redraw still pending from setTempState must not run once the views are gone.
     */
    @Override
    public void onDestroyView() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    @Override
    public void onKeyContainerConnected(final KeyContainerId keyContainerId) {
        // Register callbacks can arrive off the UI thread; connectedPds and the views are only
        // used on the UI thread, so the work is posted to the activity's UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Redraws only when the set actually changed, for example not when the container
                // is already present.
                if (addConnectedPd(keyContainerId)) {
                    showPdIfAvailable();
                }
            }
        });
    }

    @Override
    public void onKeyContainerDisconnected(final KeyContainerId keyContainerId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (removeConnectedPd(keyContainerId)) {
                    showPdIfAvailable();
                }
            }
        });
    }

    @Override
    public void onBlePdStatusChanged(final MacAddress macAddress, final BlePdStatus blePdStatus) {
        // Any status change triggers a redraw, even for another device, because the shown
        // container's status is looked up again at draw time.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showPdIfAvailable();
            }
        });
    }

    @Override
    public void onUsbPdStatusChanged(final String serialNumber, final UsbPdStatus usbPdStatus) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showPdIfAvailable();
            }
        });
    }

    @SuppressWarnings("UnusedDeclaration")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final KeysRefreshedSucceeded event) {
        // Refreshed keys can make a key that was unknown resolvable, so the panel is redrawn.
        logger.debug(String.format("onEvent(event=[%s])", event));
        showPdIfAvailable();
    }

    @SuppressWarnings("UnusedDeclaration")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final UpdateSucceeded event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        // Marks the updated container as freshly succeeded, shown with a green tick if it is idle.
        setTempState(event.getId(), TempState.forSuccess());
    }


    @SuppressWarnings("UnusedDeclaration")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final UpdateFailed event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        setTempState(event.getId(), TempState.forFailure());
    }

    /**
     * Records the state, redraws at once, then redraws again after five seconds, when getTempState
     * finds it expired and drops it. For example, a success at time 0 with an idle container shows
     * green "up to date" with a tick; the redraw at 5000 shows the key's own colour and pending or
     * up-to-date text. A newer state replaces an older one for the same id, and the older pending
     * redraw still runs as a plain redraw.
     */
    private void setTempState(final KeyContainerId id, final TempState tempState) {
        tempStates.put(id, tempState);
        showPdIfAvailable();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showPdIfAvailable();
            }
        }, TEMP_STATE_DISPLAY_TIME_MILLIS);
    }

    /**
     * Holds the view references filled in onCreateView, so they are valid only while the view
     * exists.
     */
    private static class ViewHolder {
        TextView pdIcon;
        TextView updatingIcon;
        ObjectAnimator updatingIconAnimator;
        TextView connectionStatus;
        TextView keyName;
        TextView keyMarking;
        TextView batteryInfo;
        TextView firmwareInfo;
        TextView mksInfo;
        TextView statusIcon;
    }

    /**
     * Expires lazily: an outdated state is removed from the map on read and reported as absent.
     */
    private TempState getTempState(final KeyContainerId id) {
        TempState tempState = tempStates.get(id);
        if (tempState != null && !tempState.isValid()) {
            tempStates.remove(id);
            tempState = null;
        }
        return tempState;
    }

    /**
     * Turns an id into the selected container object from the BLE repository by MAC address or
     * from the USB repository by serial number. It returns true only if a new entry was added, and
     * false for an unknown id type, no selected container, or a container already present.
     */
    private boolean addConnectedPd(final KeyContainerId keyContainerId) {
        if (keyContainerId.isForBlePd()) {
            BlePd blePd = blePdRepository.getSelected(keyContainerId.getMacAddress());
            if (blePd != null) {
                return connectedPds.add(blePd);
            }
        } else if (keyContainerId.isForUsbPd()) {
            UsbPd usbPd = usbPdRepository.getSelected(keyContainerId.getSerialNumber());
            if (usbPd != null) {
                return connectedPds.add(usbPd);
            }
        }
        return false;
    }

    /**
     * Matches by id instead of looking up the repository, since the container may no longer be
     * selected there; every matching entry is removed.
     */
    private boolean removeConnectedPd(final KeyContainerId keyContainerId) {
        boolean modified = false;
        Iterator<AbstractKeyContainer> iterator = connectedPds.iterator();
        while (iterator.hasNext()) {
            AbstractKeyContainer keyContainer = iterator.next();
            if (keyContainerId.equals(keyContainer.getId())) {
                iterator.remove();
                modified = true;
            }
        }
        return modified;
    }

    /**
     * Only the first connected container is displayed. An entry with an id that is neither BLE nor
     * USB is dropped and the method runs again, which ends because each pass shrinks the set.
     */
    private void showPdIfAvailable() {
        if (connectedPds.isEmpty()) {
            hidePd();
        } else {
            Iterator<AbstractKeyContainer> connectedPdsIterator = connectedPds.iterator();
            AbstractKeyContainer firstKeyContainer = connectedPdsIterator.next();
            final KeyContainerId id = firstKeyContainer.getId();

            if (id.isForBlePd()) {
                // The status comes from the register at draw time, not from the callback that
                // triggered the redraw.
                updateViews((BlePd) firstKeyContainer, keyContainerStatusRegister.getBlePdStatus(id.getMacAddress()));
                showPd();
            } else if (id.isForUsbPd()) {
                updateViews((UsbPd) firstKeyContainer, keyContainerStatusRegister.getUsbPdStatus(id.getSerialNumber()));
                showPd();
            } else {
                logger.warning(String.format("Unknown key container id %s.", id));
                connectedPdsIterator.remove();
                showPdIfAvailable();
            }
        }
    }

    /**
     * An unknown key shows the unknown state. IDENTIFYING is drawn like IDLE, and any other status
     * leaves the previous texts and colours in place apart from the icon.
     */
    private void updateViews(final BlePd blePd, final BlePdStatus blePdStatus) {
        viewHolder.pdIcon.setText(R.string.icon_fa_bluetooth);
        final KeyDto key = keyRepository.get(blePd.getKeyCliqIdentity());
        if (key == null) {
            setStateUnknown();
        } else {
            switch (blePdStatus) {
                case IDENTIFYING:
                case IDLE:
                    setStateIdle(blePd, key);
                    break;
                case UPDATING:
                    setStateUpdating(blePd, key);
                    break;
                default:
                    break;
            }
        }
    }

    private void updateViews(final UsbPd usbPd, final UsbPdStatus usbPdStatus) {
        viewHolder.pdIcon.setText(R.string.icon_fa_usb);
        // EMPTY is checked before the key lookup because no key is inserted to look up.
        if (usbPdStatus == UsbPdStatus.EMPTY) {
            setStateEmpty();
        } else {
            final KeyDto key = keyRepository.get(usbPd.getKeyCliqIdentity());
            if (key == null) {
                setStateUnknown();
            } else {
                switch (usbPdStatus) {
                    case IDLE:
                        setStateIdle(usbPd, key);
                        break;
                    case UPDATING:
                        setStateUpdating(usbPd, key);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Blanks every field and shows the no-key text; no identity or battery is shown because there
     * is no key.
     */
    private void setStateEmpty() {
        hideUpdatingIcon();
        hideStatusIcon();
        setColor(R.color.assa_abloy_blue);
        viewHolder.keyName.setText(getString(R.string.com_no_key_connected));
        viewHolder.keyMarking.setText(NO_TEXT);
        viewHolder.connectionStatus.setText(NO_TEXT);
        viewHolder.batteryInfo.setText(NO_TEXT);
        viewHolder.firmwareInfo.setText(NO_TEXT);
        viewHolder.mksInfo.setText(NO_TEXT);
    }

    /**
     * The device is connected but its key is not in the repository, so only the connection text
     * and a generic name appear.
     */
    private void setStateUnknown() {
        hideUpdatingIcon();
        hideStatusIcon();
        setColor(R.color.assa_abloy_blue);
        viewHolder.keyName.setText(getString(R.string.generic_unknown_key));
        viewHolder.keyMarking.setText(NO_TEXT);
        viewHolder.connectionStatus.setText(R.string.com_key_connected);
        viewHolder.batteryInfo.setText(NO_TEXT);
        viewHolder.firmwareInfo.setText(NO_TEXT);
        viewHolder.mksInfo.setText(NO_TEXT);
    }

    /**
     * Priority is a valid success state, then a valid failure state, then the normal look, where
     * the colour comes from the key and the text says pending or up to date depending on its
     * pending job.
     */
    private void setStateIdle(final AbstractKeyContainer pd, final KeyDto key) {
        TempState tempState = getTempState(pd.getId());
        if (tempState != null && tempState.isSuccess()) {
            showStatusIconSuccess();
            setColor(R.color.assa_abloy_green_dark);
            viewHolder.connectionStatus.setText(R.string.generic_up_to_date);
        } else if (tempState != null && tempState.isFailure()) {
            showStatusIconFailure();
            setColor(R.color.assa_abloy_red);
            viewHolder.connectionStatus.setText(getString(R.string.generic_error_header));
        } else {
            hideStatusIcon();
            setColor(KeyUtil.getIconColorResId(key));
            viewHolder.connectionStatus.setText(key.hasPendingJob() ? R.string.generic_pending : R.string.generic_up_to_date);
        }
        hideUpdatingIcon();
        setInfo(pd, key);
    }

    /**
     * Ignores any temp state; during an update the orange colour and spinning icon always win.
     */
    private void setStateUpdating(final AbstractKeyContainer pd, final KeyDto key) {
        hideStatusIcon();
        setColor(R.color.assa_abloy_orange);
        viewHolder.connectionStatus.setText(R.string.generic_key_updating);
        showUpdatingIcon();
        setInfo(pd, key);
    }

    private void setInfo(final AbstractKeyContainer pd, final KeyDto key) {
        viewHolder.keyName.setText(KeyUtil.getDisplayName(key));
        viewHolder.keyMarking.setText(key.getMarking());
        // The %% yields a literal percent sign, so a battery level of 80 gives the battery label,
        // a space and "80%".
        viewHolder.batteryInfo.setText(String.format("%s %s%%", getString(R.string.generic_battery_level), pd.getBatteryLevel()));
        viewHolder.firmwareInfo.setText(String.format("%s %s", getString(R.string.generic_firmware), pd.getFirmwareVersion()));
        final CliqIdentity cliqIdentity = pd.getKeyCliqIdentity();
        // Locale.ROOT keeps digits plain whatever the device locale, so MKS name "A", gr 3 and uid
        // 17 give "A, 3:17".
        viewHolder.mksInfo.setText(String.format(Locale.ROOT, "%s, %d:%d", cliqIdentity.getMksName().getName(), cliqIdentity.getGr(), cliqIdentity.getUid()));
    }

    private void setColor(final int colorResId) {
        // The icon and the status text always share one colour.
        final int color = getColor(colorResId);
        viewHolder.pdIcon.setTextColor(color);
        viewHolder.connectionStatus.setTextColor(color);
    }

    private void showUpdatingIcon() {
        viewHolder.updatingIconAnimator.start();
        viewHolder.updatingIcon.setVisibility(View.VISIBLE);
    }

    private void hideUpdatingIcon() {
        // Cancels only a running animator, then hides the icon whether or not it was spinning.
        if (viewHolder.updatingIconAnimator.isRunning()) {
            viewHolder.updatingIconAnimator.cancel();
        }
        viewHolder.updatingIcon.setVisibility(View.INVISIBLE);
    }

    private void showStatusIconSuccess() {
        viewHolder.statusIcon.setText(R.string.icon_circle_tick);
        viewHolder.statusIcon.setTextColor(getColor(R.color.assa_abloy_green_dark));
        AnimatorUtil.bounceIn(viewHolder.statusIcon, STATUS_BOUNCE_DURATION_MILLIS);
    }

    private void showStatusIconFailure() {
        viewHolder.statusIcon.setText(R.string.icon_circle_cross);
        viewHolder.statusIcon.setTextColor(getColor(R.color.assa_abloy_red));
        AnimatorUtil.bounceIn(viewHolder.statusIcon, STATUS_BOUNCE_DURATION_MILLIS);
    }

    private void hideStatusIcon() {
        // Fades only a visible icon, so repeated hides in the idle and unknown states do not
        // restart the fade.
        if (viewHolder.statusIcon.getVisibility() == View.VISIBLE) {
            AnimatorUtil.fadeOut(viewHolder.statusIcon, STATUS_FADE_OUT_DURATION_MILLIS);
        }
    }

    void showPd() {
        // Does nothing when already shown; while a slide-in is still running it only logs and
        // starts no second animation.
        if (!pdVisible) {
            if (slideInAnimator != null && slideInAnimator.isRunning()) {
                logger.debug("interrupting slideInAnimator()");
            } else {
                pdVisible = true;
                slideInAnimator = AnimatorUtil.startAndGetSlideInFromAboveAnimator(getView(), SLIDE_IN_DURATION_MILLIS);
            }
        }
    }

    void hidePd() {
        // pdVisible stays true for the whole slide-out, so showPd calls made meanwhile do nothing;
        // the end callback checks again and slides the panel back in if a container connected
        // during the slide-out.
        if (pdVisible) {
            if (slideOutAnimator != null && slideOutAnimator.isRunning()) {
                logger.debug("interrupting slideOutAnimator()");
            } else {
                final View view = getView();
                Animator.AnimatorListener listener = new OnAnimationDoneAnimatorListener() {
                    @Override
                    public void onAnimationDone(final Animator animation) {
                        // GONE frees the panel's layout space once it has slid out.
                        view.setVisibility(View.GONE);
                        pdVisible = false;
                        showPdIfAvailable();
                    }
                };
                slideOutAnimator = AnimatorUtil.startAndGetSlideOutFromAboveAnimator(view, SLIDE_OUT_DURATION_MILLIS, listener);
            }
        }
    }

    private void runOnUiThread(final Runnable runnable) {
        // Depends on the fragment still being attached to an activity when a register callback
        // arrives.
        getActivity().runOnUiThread(runnable);
    }

    private int getColor(final int resId) {
        // Uses the application context, so colour lookup does not depend on the fragment's own
        // context.
        return ContextCompat.getColor(ContextProvider.getApplicationContext(), resId);
    }

    /**
     * Stores when the result happened, taken at creation, and whether it was a success.
     */
    private static class TempState {
        private final long timestamp = TimeUtil.currentTimeMillis();
        private final boolean success;

        private TempState(final boolean success) {
            this.success = success;
        }

        static TempState forSuccess() {
            return new TempState(true);
        }

        static TempState forFailure() {
            return new TempState(false);
        }

        boolean isValid() {
            // Valid strictly before timestamp plus five seconds: created at 1000, it is valid at
            // 5999 and expired from 6000 on.
            return timestamp + TEMP_STATE_DISPLAY_TIME_MILLIS > TimeUtil.currentTimeMillis();
        }

        boolean isSuccess() {
            return success;
        }

        boolean isFailure() {
            // Failure is simply the absence of success, so exactly one of the two checks is true.
            return !success;
        }
    }
}
