/*
 * Base for the per-device states of the USB PD conversation, keyed by the device serial number.
 * Each state holds the listener, serial number, conversation handler and device handler. The copy
 * constructor passes all four on from the previous state, so a transition keeps talking to the
 * same device. Transitions hand the next state to keyConversationHandler.setState under the serial
 * number, and reset removes the entry instead. abort posts a conversation-failed event with an
 * UNKNOWN USB error and falls back to an identification parent state.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.usb.pd;

import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.keyupdater.error.UsbError;
import com.assaabloy.stg.cliq.go.android.keyupdater.error.UsbErrorCode;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd.UsbPdConversationFailed;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

abstract class State {

    private static final String TAG = "State";

    private final Logger logger = new Logger(this, TAG);

    protected final UsbPdServiceListener usbPdServiceListener;

    protected final String serialNumber;

    protected final KeyConversationHandler keyConversationHandler;

    protected final UsbDeviceHandler deviceHandler;

    State(UsbPdServiceListener usbPdServiceListener,
          String serialNumber,
          KeyConversationHandler keyConversationHandler,
          UsbDeviceHandler deviceHandler) {
        this.usbPdServiceListener = usbPdServiceListener;
        this.serialNumber = serialNumber;
        this.keyConversationHandler = keyConversationHandler;
        this.deviceHandler = deviceHandler;
    }

    State(State previousState) {
        this(
                previousState.usbPdServiceListener,
                previousState.serialNumber,
                previousState.keyConversationHandler,
                previousState.deviceHandler
        );
    }

    abstract void init();

    abstract void handle(byte[] message);

    abstract void identifyKeyInPd();

    abstract void startUpdate();

    void abort() {
        logger.debug("abort()");
        EventBusProvider.post(new UsbPdConversationFailed(serialNumber, new UsbError(UsbErrorCode.UNKNOWN)));
        keyConversationHandler.setState(serialNumber, new UsbPdIdentificationParentState(this));
    }

    /**
     * Default is false; only an overriding subclass reports true.
     */
    boolean isInitialState() {
        return false;
    }

    protected void reset() {
        keyConversationHandler.removeState(serialNumber);
    }

    void setState(State state) {
        keyConversationHandler.setState(serialNumber, state);
    }

    /**
     * Equality and hash use only the concrete class and the serial number, so two states of the
     * same class for one device compare equal here; subclasses such as AbstractParentState add
     * their own fields.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (other == null || getClass() != other.getClass()) {
            return false;
        }

        State that = (State) other;

        return new EqualsBuilder()
                .append(serialNumber, that.serialNumber)
                .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .append(serialNumber)
                .toHashCode();
    }
}
