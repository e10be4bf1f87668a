/*
 * Shared base for USB PD parent states that own one active child state and the identified key.
 * Incoming key bytes are forwarded to the current child. Plain and resending writes go to the
 * device handler under this state's serial number, and setKey both stores the key and reports it
 * to the listener. identifyKeyInPd, startUpdate, keep-alive requests and child notifications are
 * only logged here, so a subclass that needs them must override them. finish replaces this state
 * with an idle state that carries the key forward.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.usb.pd;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.domain.CliqKey;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.ChildState;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.ParentState;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.WriteNotPossibleException;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

abstract class AbstractParentState extends State implements ParentState {

    protected final Logger logger;

    /**
     * Null until goToChildState is first called; handle dereferences it, so a message arriving
     * before then throws NullPointerException.
     */
    private ChildState childState;

    /**
     * Left null by the two constructors that take no key until setKey runs; finish passes whatever
     * value it holds to the idle state.
     */
    private CliqKey cliqKey;

    AbstractParentState(String tag, State previousState) {
        super(previousState);
        logger = new Logger(this, tag);
    }

    AbstractParentState(String tag, State previousState, CliqKey cliqKey) {
        super(previousState);
        logger = new Logger(this, tag);
        this.cliqKey = cliqKey;
    }

    AbstractParentState(String tag,
                        UsbPdServiceListener usbPdServiceListener,
                        String serialNumber,
                        KeyConversationHandler keyConversationHandler,
                        UsbDeviceHandler deviceHandler) {
        super(usbPdServiceListener, serialNumber, keyConversationHandler, deviceHandler);
        logger = new Logger(this, tag);
    }

    @Override
    void handle(byte[] message) {
        childState.handle(message);
    }

    @Override
    void identifyKeyInPd() {
        logger.warning("Ignoring identifyKeyInPd()");
    }

    @Override
    void startUpdate() {
        logger.warning("Ignoring startUpdate()");
    }

    @Override
    public CliqKey getKey() {
        return cliqKey;
    }

    @Override
    public void setKey(CliqKey cliqKey) {
        this.cliqKey = cliqKey;
        usbPdServiceListener.onUsbPdIdentified(serialNumber, cliqKey);
    }

    @Override
    public void write(byte[] message) throws WriteNotPossibleException {
        deviceHandler.write(serialNumber, message);
    }

    @Override
    public void writeWithResend(byte[] message) {
        deviceHandler.writeWithResend(serialNumber, message);
    }

    @Override
    public void onChildStateNotification(int requestCode, String state, Object... arguments) {
        logger.debug(String.format("Ignoring notification %s.", state));
    }

    @Override
    public void startKeepAlive() {
        logger.warning("Ignoring startKeepAlive()");
    }

    @Override
    public void stopKeepAlive() {
        logger.warning("Ignoring stopKeepAlive()");
    }

    protected void goToChildState(ChildState childState) {
        // Set before init() so that anything routed through handle once the child starts reaches
        // the new child rather than the previous one.
        this.childState = childState;
        this.childState.init();
    }

    protected void finish() {
        // The swap goes through keyConversationHandler under this state's serial number.
        setState(new UsbPdIdleState(this, cliqKey));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        AbstractParentState that = (AbstractParentState) other;
        return new EqualsBuilder()
                .appendSuper(super.equals(other))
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
