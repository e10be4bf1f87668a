/*
 * Identifies a newly connected key as the first state of its conversation. After stopping scanning
 * and reporting IDENTIFYING, it runs a fixed chain of child states. The chain is: LED blinking,
 * read identity, read battery, read firmware into one shared CliqKeyBuilder, then LED on. When the
 * last child succeeds, it finishes into the idle state. It then reports a broken key, or posts a
 * start-update request if one arrived during identification. A failing child leaves the state
 * where it is: no further child starts and finish is never reached.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.pd;

import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.go.android.domain.CliqKeyBuilder;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.pd.BlePdRequestStartUpdate;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.childstates.Led;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.childstates.ReadBattery;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.childstates.ReadCliqIdentity;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.childstates.ReadFirmware;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

class BlePdIdentificationParentState extends AbstractParentState {
    /**
     * The child ids live in a nested holder and are copied into private constants used by both
     * switches. Each id must be distinct, because success and failure are dispatched on it.
     */
    static final class CallFromTestsOnly {
        static final int CHILD_LED_CONNECTION_BLINKING = 1;
        static final int CHILD_READ_CLIQ_IDENTITY = 2;
        static final int CHILD_READ_BATTERY = 3;
        static final int CHILD_READ_FIRMWARE = 4;
        static final int CHILD_LED_CONNECTION_ON = 5;

        private CallFromTestsOnly() {
        }
    }

    private static final String TAG = "BlePdIdentificationParentState";
    private static final int CHILD_LED_CONNECTION_BLINKING = CallFromTestsOnly.CHILD_LED_CONNECTION_BLINKING;
    private static final int CHILD_READ_CLIQ_IDENTITY = CallFromTestsOnly.CHILD_READ_CLIQ_IDENTITY;
    private static final int CHILD_READ_BATTERY = CallFromTestsOnly.CHILD_READ_BATTERY;
    private static final int CHILD_READ_FIRMWARE = CallFromTestsOnly.CHILD_READ_FIRMWARE;
    private static final int CHILD_LED_CONNECTION_ON = CallFromTestsOnly.CHILD_LED_CONNECTION_ON;
    /**
     * Created when blinking succeeds and shared by the three read children, which fill it in turn.
     */
    private CliqKeyBuilder cliqKeyBuilder;
    /**
     * Set by startUpdate while identifying; checked only after the final child succeeds.
     */
    private boolean updateRequested;

    BlePdIdentificationParentState(BlePdServiceListener blePdServiceListener, String macAddress, KeyConversationHandler keyConversationHandler, BleDeviceHandler deviceHandler) {
        super(TAG, blePdServiceListener, macAddress, keyConversationHandler, deviceHandler);
    }

    @Override
    void init() {
        // super.init() stops scanning before the status report and the first child, so
        // identification runs without a scan in progress.
        super.init();
        blePdServiceListener.onBlePdStatusChanged(macAddress, BlePdStatus.IDENTIFYING);
        goToChildState(Led.createConnectionBlinking(this, CHILD_LED_CONNECTION_BLINKING));
    }

    @Override
    void startUpdate() {
        // Updating cannot begin mid-identification, so the request is remembered and acted on
        // after finish().
        logger.info("startUpdate(). Will start when identification is completed.");
        updateRequested = true;
    }

    @Override
    boolean isInitialState() {
        return true;
    }

    @Override
    public void onChildStateSucceeded(int childId) {
        switch (childId) {
            case CHILD_LED_CONNECTION_BLINKING:
                // A fresh builder on each blinking success ensures no values carry over from an
                // earlier identification.
                cliqKeyBuilder = new CliqKeyBuilder();
                goToChildState(new ReadCliqIdentity(this, CHILD_READ_CLIQ_IDENTITY, cliqKeyBuilder));
                break;
            case CHILD_READ_CLIQ_IDENTITY:
                goToChildState(new ReadBattery(this, CHILD_READ_BATTERY, cliqKeyBuilder));
                break;
            case CHILD_READ_BATTERY:
                goToChildState(new ReadFirmware(this, CHILD_READ_FIRMWARE, cliqKeyBuilder));
                break;
            case CHILD_READ_FIRMWARE:
                goToChildState(Led.createConnectionOn(this, CHILD_LED_CONNECTION_ON));
                break;
            case CHILD_LED_CONNECTION_ON:
                // finish() installs the idle state first, so the broken report or update request
                // is posted only after that handover.
                finish();
                startUpdateIfRequestedAndKeyNotBroken();
                break;
            default:
                throw new IllegalStateException("Unknown child id " + childId);
        }
    }

    private void startUpdateIfRequestedAndKeyNotBroken() {
        // A broken key takes precedence: the listener is told, and no update is requested even if
        // one was asked for.
        if (getKey().isBroken()) {
            blePdServiceListener.onBlePdBroken(macAddress);
        } else if (updateRequested) {
            EventBusProvider.post(new BlePdRequestStartUpdate(macAddress));
        }
    }

    @Override
    public void onChildStateFailed(int childId, String error, Object... arguments) {
        switch (childId) {
            case CHILD_LED_CONNECTION_BLINKING:
                // Just ignore it
                break;
            case CHILD_READ_CLIQ_IDENTITY:
                // Just ignore it
                break;
            case CHILD_READ_BATTERY:
                // Just ignore it
                break;
            case CHILD_READ_FIRMWARE:
                // Just ignore it
                break;
            case CHILD_LED_CONNECTION_ON:
                // Just ignore it
                break;
            default:
                throw new IllegalStateException("Unknown child id " + childId);
        }
    }

    /**
     * Equality adds updateRequested to the base comparison; the builder is not compared.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BlePdIdentificationParentState that = (BlePdIdentificationParentState) o;

        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(updateRequested, that.updateRequested)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(updateRequested)
                .toHashCode();
    }
}
