/*
 * Keeps one conversation State per PD serial number and sends every external event for a serial to
 * its current state. The states call back into setState and removeState to move the conversation
 * on, so this map holds the only shared record of where each PD is. A conversation can start only
 * with a state whose isInitialState() is true. After removeState, transitions requested by states
 * that are still running are ignored.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.usb.pd;

import com.assaabloy.stg.cliq.android.common.util.ByteUtil;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.Validate;

class UsbPdKeyConversationHandler implements KeyConversationHandler {

	private static final String TAG = UsbPdKeyConversationHandler.class.getSimpleName();
	private final Logger logger = new Logger(this, TAG);
	
	private final UsbPdServiceListener usbPdServiceListener;
	/**
	 * Keyed by serial number. ConcurrentHashMap allows reads and writes from the delayed poll in
	 * UsbPdIdleState, which runs on the background handler, and it throws on a null serial number
	 * in get, put or remove.
	 */
	private final Map<String, State> conversationStates;
	private final UsbDeviceHandler deviceHandler;

	/* package */ UsbPdKeyConversationHandler(
			UsbPdServiceListener usbPdServiceListener, 
			UsbDeviceHandler deviceHandler) {
		
		this.usbPdServiceListener = usbPdServiceListener;
		this.conversationStates = new ConcurrentHashMap<>();
		this.deviceHandler = deviceHandler;
	}
	
	@Override
	public void startIdentifying(String serialNumber) {
		logger.debug(String.format("startIdentifying(serialNumber=[%s])", serialNumber));
		
		// A second start for a serial that already has a conversation aborts the current state
		// instead of replacing it.
		State state = conversationStates.get(serialNumber);
		if (state == null) {
			logger.info("Starting a new conversation.");
			setState(serialNumber, new UsbPdIdentificationParentState(usbPdServiceListener, serialNumber, this, deviceHandler));
		} else {
			logger.info("Already in a conversation. Aborting...");
			state.abort();
		}
	}

	@Override
	public void continueIdentifying(String serialNumber) {
		logger.debug(String.format("continueIdentifying(serialNumber=[%s])", serialNumber));
		
		State currentState = conversationStates.get(serialNumber);
		// A missing entry means the conversation was removed, for example because the PD
		// disconnected. The event is logged and dropped.
		if (currentState == null) {
			logger.warning("PD is disconnected. Cannot continue identification.");
		} else {
			logger.info(String.format("Current state: %s", currentState));
			currentState.identifyKeyInPd();
		}
	}

	@Override
	public void handleKeyResponse(String serialNumber, byte[] bytes) {
		Validate.notNull(bytes);
		logger.debug(String.format("handleKeyResponse(serialNumber=[%s], bytes=[%s])", serialNumber, ByteUtil.toHexString(bytes)));
		
        State currentState = conversationStates.get(serialNumber);
        if (currentState == null) {
        	logger.warning("PD is disconnected. Cannot handle response.");
        } else {
        	logger.info(String.format("Current state: %s", currentState));
            // Raw key bytes go to whichever state is current for this serial. The state decides
            // whether they are a wait message, a removal or data for its child.
            currentState.handle(bytes);
        }
	}

	@Override
	public void startUpdate(String serialNumber) {
		logger.debug(String.format("startUpdate(serialNumber=[%s])", serialNumber));
		
        State currentState = conversationStates.get(serialNumber);
        if (currentState == null) {
        	logger.warning("PD is disconnected. Cannot update.");
        } else {
            // The current state decides the outcome: idle starts identification or an update, and
            // the identification states only record the request.
            currentState.startUpdate();
        }        
	}

	@Override
	public void setState(String serialNumber, State newState) {
		logger.debug(String.format("setState(serialNumber=[%s], newState=[%s])", serialNumber, newState));
		
		Validate.notNull(newState);
		// A non-initial state is refused when no conversation exists. For example, after
		// removeState a late transition to UsbPdIdleState is dropped, but a new
		// UsbPdIdentificationParentState is accepted.
		if (conversationStates.get(serialNumber) == null && !newState.isInitialState()) {
			logger.warning("Invalid state transition (key removed prematurely?). Ignoring...");
		} else {
			// The state is stored before init() runs, so any call routed through this map during
			// init, including a nested setState, sees the new state.
			conversationStates.put(serialNumber, newState);
			newState.init();
		}
	}

	@Override
	public void removeState(String serialNumber) {
		logger.debug(String.format("removeState(serialNumber=[%s])", serialNumber));
		
		conversationStates.remove(serialNumber);
	}
	
	/* package */ static final class CallFromTestsOnly {
		private CallFromTestsOnly() {
		}

		/* package */ static State getState(UsbPdKeyConversationHandler conversationHandler, String serialNumber) {
			// Returns null when the serial number has no conversation.
			return conversationHandler.conversationStates.get(serialNumber);
		}
	}
}
