/*
 * Runs a single Update child for a key that is already identified, after checking whether the key
 * is broken. A broken key is reported and the state finishes without updating. Otherwise the
 * status becomes UPDATING until the child succeeds or fails. Removal of the key during the update
 * moves to an empty idle state. Success posts UsbPdUpdateSucceeded, and a backend failure is
 * passed to the listener with its endpoint and HTTP code.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.usb.pd;

import com.assaabloy.stg.cliq.android.common.util.ByteUtil;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import client.backend.HttpResponseCode;
import com.assaabloy.stg.cliq.go.android.backend.ServerEndpoint;
import com.assaabloy.stg.cliq.go.android.cliqapi.cliqdomain.cliq.CliqMessage;
import com.assaabloy.stg.cliq.go.android.domain.CliqKey;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd.UsbPdKeyRemoved;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd.UsbPdUpdateSucceeded;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.childstates.Update;

class UsbPdUpdateParentState extends AbstractParentState {

	private static final String TAG = UsbPdUpdateParentState.class.getSimpleName();

	/**
	 * The only child id. Any other id makes the callbacks throw.
	 */
	private static final int CHILD_UPDATE = 1;
	
	UsbPdUpdateParentState(State previousState, CliqKey cliqKey) {
		super(TAG, previousState, cliqKey);
	}
	
	/* package */ static final class CallFromTestsOnly {
		/* package */ static final int CHILD_UPDATE = UsbPdUpdateParentState.CHILD_UPDATE;
		
		private CallFromTestsOnly() {}
	}

	@Override
	/* package */ void init() {
		// The broken check comes before any status change, so a broken key never shows UPDATING.
		if (getKey().isBroken()) {
			usbPdServiceListener.onUsbPdBroken(serialNumber);
			finish();
		} else {
			usbPdServiceListener.onUsbPdStatusChanged(serialNumber, UsbPdStatus.UPDATING);
			goToChildState(new Update(this, CHILD_UPDATE));
		}
	}
	
	@Override
	/* package */ void handle(byte[] data) {
		CliqMessage cliqMessage = CliqMessage.createLocal(data);
		
		// Wait messages are ignored. A not-present or no-answer response stops the update and
		// moves to idle with no key.
		if (cliqMessage.isWaitingMessage()) {
			logger.debug(String.format("Ignoring wait message... (0x%s)", ByteUtil.toHexString(data)));
		} else if (cliqMessage.isResponseNotPresent() || cliqMessage.isResponseNoAnswer()) {
			EventBusProvider.post(new UsbPdKeyRemoved(serialNumber));
			setState(new UsbPdIdleState(this));
		} else {
			super.handle(data);
		}		
	}
	
	@Override // ParentState
	public void onChildStateSucceeded(int childId) {
		switch (childId) {
		case CHILD_UPDATE: {
			// The success event is posted before finish().
			EventBusProvider.post(new UsbPdUpdateSucceeded(serialNumber));
			finish();
			break;
		}
		default: {
			throw new IllegalStateException("Unknown child id " + childId);
		}
		}
	}
	
	@Override // ParentState
	public void onChildStateFailed(int childId, String code, Object... params) {
		switch (childId) {
		case CHILD_UPDATE: {
			// Only a backend error carries params: [0] is the ServerEndpoint and [1] is the
			// HttpResponseCode. Other failure codes reach finish() without notifying the listener.
			if ("Update.ERROR_BACKEND".equals(code)) {
				ServerEndpoint serverEndpoint = (ServerEndpoint) params[0];
				HttpResponseCode httpResponseCode = (HttpResponseCode) params[1];
				notifyUpdateFailed(serverEndpoint, httpResponseCode);
			}
			// Every failure of the update child finishes the state. Unlike the identification
			// states, it never resets.
			finish();
			break;
		}
		default: {
			throw new IllegalStateException("Unknown child id " + childId);
		}
		}
	}
	
    private void notifyUpdateFailed(ServerEndpoint serverEndpoint, HttpResponseCode httpResponseCode) {
        usbPdServiceListener.onUsbPdUpdateFailed(serialNumber, serverEndpoint, httpResponseCode);
    }	
}
