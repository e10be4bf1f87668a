/*
 * Identifies again whatever key now sits in a PD, starting from idle with the last known key, if
 * any. It always reads the key identity first into a fresh builder. If that identity matches the
 * known key, it finishes at once without reporting IDENTIFYING. Otherwise it reports IDENTIFYING
 * and reads battery and then firmware. After it finishes, a deferred update request is posted
 * unless the key is broken. Removal and failures are handled as in the first identification:
 * removal goes to an empty idle state, and a failure posts an error and resets.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.usb.pd;

import com.assaabloy.stg.cliq.android.common.util.ByteUtil;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.go.android.cliqapi.cliqdomain.cliq.CliqMessage;
import com.assaabloy.stg.cliq.go.android.domain.CliqKey;
import com.assaabloy.stg.cliq.go.android.domain.CliqKeyBuilder;
import com.assaabloy.stg.cliq.go.android.keyupdater.error.UsbError;
import com.assaabloy.stg.cliq.go.android.keyupdater.error.UsbErrorCode;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd.UsbPdConversationFailed;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd.UsbPdKeyRemoved;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd.UsbPdRequestStartUpdate;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.childstates.ReadBattery;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.childstates.ReadCliqIdentity;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.childstates.ReadFirmware;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

class UsbPdPollingIdentificationParentState extends AbstractParentState {

	private static final String TAG = UsbPdPollingIdentificationParentState.class.getSimpleName();

	/**
	 * Ids run 1 to 3 in read order. Any other id makes the callbacks throw.
	 */
	private static final int CHILD_READ_CLIQ_IDENTITY = 1;
	private static final int CHILD_READ_BATTERY = 2;
	private static final int CHILD_READ_FIRMWARE = 3;

	private CliqKeyBuilder cliqKeyBuilder;
	
	/**
	 * Set by startUpdate() while identifying, used once after finish(), and compared in equals and
	 * hashCode.
	 */
	private boolean updateRequested;
	
	/* package */ UsbPdPollingIdentificationParentState(State previousState) {
		super(TAG, previousState);
	}

	/* package */ UsbPdPollingIdentificationParentState(State previousState, CliqKey cliqKey) {
		// cliqKey is the key found at the last identification, and handleCliqIdentityRead compares
		// the new identity against it.
		super(TAG, previousState, cliqKey);
	}

	/* package */ static final class CallFromTestsOnly {
		/* package */ static final int CHILD_READ_CLIQ_IDENTITY = UsbPdPollingIdentificationParentState.CHILD_READ_CLIQ_IDENTITY;
		/* package */ static final int CHILD_READ_BATTERY = UsbPdPollingIdentificationParentState.CHILD_READ_BATTERY;
		/* package */ static final int CHILD_READ_FIRMWARE = UsbPdPollingIdentificationParentState.CHILD_READ_FIRMWARE;
		
		private CallFromTestsOnly() {}
		
		/* package */ static void setCliqKeyBuilder(UsbPdPollingIdentificationParentState state, CliqKeyBuilder cliqKeyBuilder) {
			// Lets tests inject a builder so that the identity comparison can be controlled.
			state.cliqKeyBuilder = cliqKeyBuilder;
		}
	}
	
	@Override
	/* package */ void init() {
		
		// Every poll builds from an empty builder, so an identity from an earlier poll cannot make
		// the comparison match.
		cliqKeyBuilder = new CliqKeyBuilder();
		
		goToChildState(new ReadCliqIdentity(this, CHILD_READ_CLIQ_IDENTITY, cliqKeyBuilder));
	}
	
	@Override
	/* package */ void handle(byte[] data) {
		CliqMessage cliqMessage = CliqMessage.createLocal(data);
		
		// Same removal handling as first identification. A missing or silent key sends the
		// conversation to UsbPdIdleState without a key, which reports EMPTY.
		if (cliqMessage.isWaitingMessage()) {
			logger.debug(String.format("Ignoring wait message... (0x%s)", ByteUtil.toHexString(data)));
		} else if (cliqMessage.isResponseNotPresent() || cliqMessage.isResponseNoAnswer()) {
			EventBusProvider.post(new UsbPdKeyRemoved(serialNumber));
			setState(new UsbPdIdleState(this));
		} else {
			super.handle(data);
		}		
	}
	
	@Override
	/* package */ void startUpdate() {
		logger.info("startUpdate(). Will start when identification is completed.");
		// This only defers the request: it takes effect after finish(), and only when the key is
		// not broken.
		updateRequested = true;
	}		
	
	@Override // ParentState
	public void onChildStateSucceeded(int childId) {
		
		switch (childId) {
		case CHILD_READ_CLIQ_IDENTITY: {
			// Unlike the battery and firmware steps, the next child after the identity read
			// depends on the comparison with the known key.
			handleCliqIdentityRead();
			break;
		}
		case CHILD_READ_BATTERY: {
			goToChildState(new ReadFirmware(this, CHILD_READ_FIRMWARE, cliqKeyBuilder));
			break;
		}
		case CHILD_READ_FIRMWARE: {
			finish();
			startUpdateIfRequestedAndKeyNotBroken();
			break;
		}
		default: {
			throw new IllegalStateException("Unknown child id " + childId);
		}
		}
	}

	private void handleCliqIdentityRead() {
		CliqKey oldKey = getKey();
		// With no known key, oldKey is null, so the full read path runs. For example, idle holding
		// key K: the poll reads K's identity, finishes at once and keeps the IDLE status. If a
		// different key was inserted, the status becomes IDENTIFYING and battery and firmware are
		// read.
		if (oldKey != null && cliqKeyBuilder.hasSameCliqIdentity(oldKey)) {
			logger.verbose("Still the same key in the PD...");
			finish();
			startUpdateIfRequestedAndKeyNotBroken();
		} else {
            usbPdServiceListener.onUsbPdStatusChanged(serialNumber, UsbPdStatus.IDENTIFYING);
			goToChildState(new ReadBattery(this, CHILD_READ_BATTERY, cliqKeyBuilder));
		}
	}
	
	private void startUpdateIfRequestedAndKeyNotBroken() {
		// getKey() is dereferenced without a null check, so a key must be available once finish()
		// has run, on both the same-key path and the full path.
		if (getKey().isBroken()) {
			usbPdServiceListener.onUsbPdBroken(serialNumber);
		} else if (updateRequested) {
			EventBusProvider.post(new UsbPdRequestStartUpdate(serialNumber));
		}
	}
	
	@Override // ParentState
	public void onChildStateFailed(int childId, String code, Object... params) {
		switch (childId) {
		case CHILD_READ_CLIQ_IDENTITY: 
		case CHILD_READ_BATTERY: 
		case CHILD_READ_FIRMWARE: {
			// All three reads fail the same way: a generic UNKNOWN error is posted, then reset().
			EventBusProvider.post(new UsbPdConversationFailed(serialNumber, new UsbError(UsbErrorCode.UNKNOWN)));
			reset();
			break;
		}
		default: {
			throw new IllegalStateException("Unknown child id " + childId);
		}
		}
	}

	@Override // java.lang.Object
	public boolean equals(Object obj) {
		if (this == obj){
			return true;
		} else if ((obj == null) || (getClass() != obj.getClass())){
			return false;
		} else {
			UsbPdPollingIdentificationParentState rhs = (UsbPdPollingIdentificationParentState) obj;
			// The key builder is left out, so two polling states compare equal on the base state
			// and the update flag alone.
			return new EqualsBuilder()
					.appendSuper(super.equals(obj))
					.append(updateRequested, rhs.updateRequested)
					.isEquals();
		}
	}
	
	@Override // java.lang.Object
	public int hashCode() {
		return new HashCodeBuilder(17, 37)
			.appendSuper(super.hashCode())
			.append(updateRequested)
			.toHashCode();
	}
}
