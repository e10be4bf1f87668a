/*
 * Base class for a conversation state bound to one MAC address. It carries the listener,
 * conversation handler and device handler that subclasses use. The copy constructor lets a new
 * state take these over from its predecessor, so transitions keep the same wiring. Subclasses
 * supply init, handle and startUpdate. abort disconnects the device and drops the stored state,
 * and isInitialState tells the handler which states may open a conversation.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.pd;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public abstract class State {

    private static final String TAG = "State";

    private final Logger logger = new Logger(this, TAG);

    protected final BlePdServiceListener blePdServiceListener;

    protected final String macAddress;

    protected final KeyConversationHandler keyConversationHandler;

    protected final BleDeviceHandler deviceHandler;

    State(BlePdServiceListener blePdServiceListener,
                 String macAddress,
                 KeyConversationHandler keyConversationHandler,
                 BleDeviceHandler deviceHandler) {
        this.blePdServiceListener = blePdServiceListener;
        this.macAddress = macAddress;
        this.keyConversationHandler = keyConversationHandler;
        this.deviceHandler = deviceHandler;
    }

    State(State previousState) {
        this(previousState.blePdServiceListener,
            previousState.macAddress,
            previousState.keyConversationHandler,
            previousState.deviceHandler
        );
    }

    /** Initiate state */
    abstract void init();

    /** Handle incoming data */
    abstract void handle(byte[] bytes);

    /** Initiates an update of the currently inserted key over BLE. */
    abstract void startUpdate();

    /** Aborts the current communication with the key. */
    void abort() {
        logger.debug("abort()");
        // The device is disconnected before the entry is removed. Once the entry is gone,
        // BlePdKeyConversationHandler ignores later non-initial states set for this address.
        deviceHandler.disconnect(macAddress);
        keyConversationHandler.removeState(macAddress);
    }

    /** @return true if this state represents the initial state of a conversation. */
    boolean isInitialState() {
        // Defaults to false, so only subclasses that override this can start a conversation in
        // BlePdKeyConversationHandler.
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        State state = (State) o;

        // Equality and hash depend only on the exact class and the MAC address. Subclasses such as
        // BlePdIdleState append their own fields on top.
        return new EqualsBuilder()
            .append(macAddress, state.macAddress)
            .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
            .append(macAddress)
            .toHashCode();
    }

}
