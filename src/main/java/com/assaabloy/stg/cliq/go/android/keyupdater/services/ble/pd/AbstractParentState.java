/*
 * Manages a BLE key's per-device conversation by acting as a parent that hands work to one child
 * state at a time. Raw incoming data is forwarded to the current child. Writes go straight to the
 * device handler for this state's MAC address. On entry, init() asks for scanning to stop, and
 * finish() asks for it to resume. finish() also replaces this state with an idle state carrying
 * the identified key. Subclasses drive the sequence by calling goToChildState and finally finish.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.pd;

import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.domain.CliqKey;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.RequestStartScanningIfNotBusy;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.RequestStopScanning;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.ChildState;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.ParentState;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.WriteNotPossibleException;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

abstract class AbstractParentState extends State implements ParentState {
    protected final Logger logger;
    /**
     * The child that receives handle() data; it is replaced on each goToChildState call and stays
     * null until the first one.
     */
    private ChildState childState;
    /**
     * Stays null after the listener-based constructor until setKey is called; finish() passes its
     * current value to the idle state.
     */
    private CliqKey cliqKey;

    AbstractParentState(String tag, State previousState, CliqKey cliqKey) {
        super(previousState);
        logger = new Logger(this, tag);
        this.cliqKey = cliqKey;
    }

    AbstractParentState(String tag, BlePdServiceListener blePdServiceListener, String macAddress, KeyConversationHandler keyConversationHandler, BleDeviceHandler deviceHandler) {
        super(blePdServiceListener, macAddress, keyConversationHandler, deviceHandler);
        logger = new Logger(this, tag);
    }

    @Override
    void init() {
        EventBusProvider.post(new RequestStopScanning());
    }

    /**
     * Data is routed to the child last installed by goToChildState, so a subclass must install one
     * before any data arrives.
     */
    @Override
    void handle(byte[] data) {
        childState.handle(data);
    }

    @Override
    void startUpdate() {
        logger.warning("Ignoring startUpdate()");
    }

    @Override
    public CliqKey getKey() {
        return cliqKey;
    }

    /**
     * Besides storing the key, this reports to the listener that the device at macAddress has been
     * identified as this key.
     */
    @Override
    public void setKey(CliqKey cliqKey) {
        this.cliqKey = cliqKey;
        blePdServiceListener.onBlePdIdentified(macAddress, cliqKey);
    }

    @Override
    public void write(byte[] message) throws WriteNotPossibleException {
        deviceHandler.write(macAddress, message);
    }

    @Override
    public void writeWithResend(byte[] message) {
        deviceHandler.writeWithResend(macAddress, message);
    }

    @Override
    public void onChildStateNotification(int childId, String notification, Object... arguments) {
        logger.debug(String.format("Ignoring notification %s.", notification));
    }

    @Override
    public void startKeepAlive() {
        logger.warning("Ignoring startKeepAlive()");
    }

    @Override
    public void stopKeepAlive() {
        logger.warning("Ignoring stopKeepAlive()");
    }

    /**
     * The field is assigned before init() so that handle() already reaches the new child once it
     * starts its work.
     */
    protected void goToChildState(ChildState childState) {
        this.childState = childState;
        childState.init();
    }

    /**
     * Hands this device over to a new idle state holding the current key, then undoes init()'s
     * scan stop unless scanning is busy.
     */
    protected void finish() {
        keyConversationHandler.setState(macAddress, new BlePdIdleState(this, cliqKey));
        EventBusProvider.post(new RequestStartScanningIfNotBusy());
    }

    /**
     * Two parent states are equal only with the same concrete class, equal base state, the same
     * child and the same key.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        AbstractParentState that = (AbstractParentState) o;

        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(childState, that.childState)
                .append(cliqKey, that.cliqKey)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(childState)
                .append(cliqKey)
                .toHashCode();
    }
}
