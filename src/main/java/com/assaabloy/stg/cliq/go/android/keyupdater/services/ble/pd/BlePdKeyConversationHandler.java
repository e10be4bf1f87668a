/*
 * Routes each BLE conversation, keyed by MAC address, to the State object currently stored for it.
 * startIdentifying opens a conversation with an identification state, or aborts one already in
 * progress. handleKeyResponse and startUpdate forward to the stored state and only log a warning
 * when none is stored. States advance by calling setState and clear themselves through
 * removeState, so the map holds the latest accepted transition for each address.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.pd;

import com.assaabloy.stg.cliq.android.common.util.ByteUtil;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.Validate;

/**
 * Keeps track of the BlePdKeyConversation between the mobile device and the PD receiving the
 * CLIQ Connect Key.
 *
 * The current state of each conversation is kept in a {@link ConcurrentHashMap}.
 */
class BlePdKeyConversationHandler implements KeyConversationHandler {

    private static final String TAG = "BlePdKeyConversationHandler";

    private final Logger logger = new Logger(this, TAG);

    // Save state for each key so that several keys can update at the same time.
    private final Map<String, State> conversationStates;

    private final BlePdServiceListener blePdServiceListener;
    private final BleDeviceHandler deviceHandler;

    BlePdKeyConversationHandler(BlePdServiceListener blePdServiceListener, BleDeviceHandler deviceHandler) {
        this.blePdServiceListener = blePdServiceListener;
        this.conversationStates = new ConcurrentHashMap<>();
        this.deviceHandler = deviceHandler;
    }

    @Override
    public void startIdentifying(String macAddress) {
        logger.debug(String.format("startIdentifying(macAddress=[%s])", macAddress));

        // A stored state means a conversation is already running. A second identify request aborts
        // it (disconnect plus removal of the entry) instead of restarting it, so a further call is
        // needed to begin a fresh conversation.
        State currentState = conversationStates.get(macAddress);

        if (currentState == null) {
            logger.info("Starting a new conversation.");
            // The identification state is given this handler, letting it move the conversation on
            // through setState.
            setState(macAddress, new BlePdIdentificationParentState(blePdServiceListener, macAddress, this, deviceHandler));
        } else {
            logger.info("Already in a conversation. Aborting...");
            currentState.abort();
        }
    }

    @Override
    public void handleKeyResponse(String macAddress, byte[] bytes) {
        Validate.notNull(bytes);
        logger.debug(String.format("handleKeyResponse(macAddress=[%s], bytes=[%s])", macAddress, ByteUtil.toHexString(bytes)));

        // With no stored state (never identified, or already removed), the bytes are dropped with
        // only a warning.
        State currentState = conversationStates.get(macAddress);

        if (currentState == null) {
            logger.warning("PD is disconnected. Cannot handle response.");
        } else {
            logger.info(String.format("Current state: %s", currentState));
            currentState.handle(bytes);
        }
    }

    @Override
    public void startUpdate(String macAddress) {
        logger.debug(String.format("startUpdate(macAddress=[%s])", macAddress));
        State currentState = conversationStates.get(macAddress);

        if (currentState == null) {
            logger.warning("PD is disconnected. Cannot update.");
        } else {
            currentState.startUpdate();
        }
    }

    @Override
    public void setState(String macAddress, State newState) {
        logger.debug(String.format("setState(macAddress=[%s], newState=[%s])", macAddress, newState));
        Validate.notNull(newState);

        // If the key is removed before the identification process is completed, the state for the
        // key will be not persisted in conversationStates.
        if (conversationStates.get(macAddress) == null && !newState.isInitialState()) {
            logger.warning("Invalid state transition (key removed prematurely?). Ignoring...");
            return;
        }
        // The entry is replaced before init runs. If init itself calls setState, the successor
        // overwrites this state and is the one left stored.
        conversationStates.put(macAddress, newState);
        newState.init();
    }

    @Override
    public void removeState(String macAddress) {
        logger.debug(String.format("removeState(macAddress=[%s])", macAddress));
        conversationStates.remove(macAddress);
    }

    /**
     * Gives tests read access to the per-address map lookup while the field stays private; the
     * private constructor prevents instances.
     */
    static final class CallFromTestsOnly {

        private CallFromTestsOnly() {
        }

        static State getState(BlePdKeyConversationHandler conversationHandler, String macAddress) {
            return conversationHandler.conversationStates.get(macAddress);
        }

    }

}
