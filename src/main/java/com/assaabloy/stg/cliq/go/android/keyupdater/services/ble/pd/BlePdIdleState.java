/*
 * Represents a conversation whose key is known and that is waiting for an update request. On init
 * it reports IDLE for its MAC address to the listener. Incoming bytes are only logged. startUpdate
 * hands the conversation, with the same key, to a BlePdUpdateParentState through the shared
 * conversation handler. Equality combines the base class's class-and-MAC-address check with the
 * key.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.pd;

import com.assaabloy.stg.cliq.android.common.util.ByteUtil;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.domain.CliqKey;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class BlePdIdleState extends State {

    public static final String TAG = "BlePdIdleState";

    private final Logger logger = new Logger(this, TAG);

    private final CliqKey cliqKey;

    /**
     * The key is mandatory because startUpdate passes it to the update state; a null key fails
     * here with an exception rather than later.
     */
    BlePdIdleState(State previousState, CliqKey cliqKey) {
        super(previousState);
        Validate.notNull(cliqKey);
        this.cliqKey = cliqKey;
    }

    @Override
    void init() {
        logger.debug("init()");
        blePdServiceListener.onBlePdStatusChanged(macAddress, BlePdStatus.IDLE);
    }

    @Override
    void handle(byte[] bytes) {
        logger.debug(String.format("handle(data=[%s])",  ByteUtil.toHexString(bytes)));
    }

    @Override
    void startUpdate() {
        // The new state takes this one as its predecessor, so it inherits the listener, MAC
        // address, conversation handler and device handler. setState then stores it and runs its
        // init.
        keyConversationHandler.setState(macAddress, new BlePdUpdateParentState(this, cliqKey));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;

        if (o == null || getClass() != o.getClass()) return false;

        BlePdIdleState that = (BlePdIdleState) o;

        return new EqualsBuilder()
            .appendSuper(super.equals(o))
            .append(cliqKey, that.cliqKey)
            .isEquals();
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
            .appendSuper(super.hashCode())
            .append(cliqKey)
            .toHashCode();
    }

}
