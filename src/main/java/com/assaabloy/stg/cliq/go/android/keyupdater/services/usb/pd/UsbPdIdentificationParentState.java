/*
 * Runs the first identification of a key in a newly found PD by chaining four child reads in a
 * fixed order: PD firmware, key identity, key battery and key firmware. Each child reports back
 * through onChildStateSucceeded, which starts the next one with the same CliqKeyBuilder, so all
 * the key reads fill one builder. A startUpdate request that arrives mid-chain is only remembered,
 * and it is acted on after the last read, unless the key turns out to be broken. Removal of the
 * key during the chain moves to an empty idle state. Any child failure posts a conversation
 * failure and resets.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.usb.pd;

import com.assaabloy.stg.cliq.android.common.util.ByteUtil;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.go.android.cliqapi.cliqdomain.cliq.CliqMessage;
import com.assaabloy.stg.cliq.go.android.domain.CliqKeyBuilder;
import com.assaabloy.stg.cliq.go.android.keyupdater.error.UsbError;
import com.assaabloy.stg.cliq.go.android.keyupdater.error.UsbErrorCode;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd.UsbPdConversationFailed;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd.UsbPdKeyRemoved;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd.UsbPdRequestStartUpdate;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd.UsbPdUsbFirmwareVersionResponse;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.childstates.ReadBattery;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.childstates.ReadCliqIdentity;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.childstates.ReadFirmware;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.childstates.ReadPdFirmware;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

class UsbPdIdentificationParentState extends AbstractParentState {

	private static final String TAG = UsbPdIdentificationParentState.class.getSimpleName();

	/**
	 * Child ids tell the callbacks which child reported. They run 1 to 4 in read order, and any
	 * other id makes the callbacks throw. Tests reach them through CallFromTestsOnly.
	 */
	private static final int CHILD_READ_PD_FIRMWARE = 1;
	private static final int CHILD_READ_CLIQ_IDENTITY = 2;
	private static final int CHILD_READ_KEY_BATTERY = 3;
	private static final int CHILD_READ_KEY_FIRMWARE = 4;

	/**
	 * Created only when the PD firmware read succeeds, then shared by the identity, battery and
	 * firmware reads so that they fill one key.
	 */
	private CliqKeyBuilder cliqKeyBuilder;
	
	/**
	 * Stays false unless startUpdate() is called during identification. It is read only after the
	 * last child succeeds, and it takes part in equals and hashCode.
	 */
	private boolean updateRequested;

	UsbPdIdentificationParentState(
			UsbPdServiceListener usbPdServiceListener, 
			String serialNumber,
			KeyConversationHandler keyConversationHandler,
			UsbDeviceHandler deviceHandler) {
		
		super(TAG, usbPdServiceListener, serialNumber, keyConversationHandler, deviceHandler);
	}
	
	UsbPdIdentificationParentState(State previousState) {
		super(TAG, previousState);
	}
	
	/* package */ static final class CallFromTestsOnly {
		/* package */ static final int CHILD_READ_PD_FIRMWARE = UsbPdIdentificationParentState.CHILD_READ_PD_FIRMWARE;
		/* package */ static final int CHILD_READ_CLIQ_IDENTITY = UsbPdIdentificationParentState.CHILD_READ_CLIQ_IDENTITY;
		/* package */ static final int CHILD_READ_KEY_BATTERY = UsbPdIdentificationParentState.CHILD_READ_KEY_BATTERY;
		/* package */ static final int CHILD_READ_KEY_FIRMWARE = UsbPdIdentificationParentState.CHILD_READ_KEY_FIRMWARE;
		
		private CallFromTestsOnly() {}
	}

	@Override
	/* package */ void init() {
		usbPdServiceListener.onUsbPdStatusChanged(serialNumber, UsbPdStatus.IDENTIFYING);
		
		// The chain always starts with the PD firmware read. The builder does not exist yet at
		// this point.
		goToChildState(new ReadPdFirmware(this, CHILD_READ_PD_FIRMWARE));
	}
	
	@Override
	/* package */ void handle(byte[] data) {
		CliqMessage cliqMessage = CliqMessage.createLocal(data);
		
		// Wait messages are dropped without reaching the current child.
		if (cliqMessage.isWaitingMessage()) {
			logger.debug(String.format("Ignoring wait message... (0x%s)", ByteUtil.toHexString(data)));
		} else if (cliqMessage.isResponseNotPresent() || cliqMessage.isResponseNoAnswer()) {
			// A not-present or no-answer response means the key left the PD. The new
			// UsbPdIdleState has no key, so it reports EMPTY and starts polling.
			EventBusProvider.post(new UsbPdKeyRemoved(serialNumber));
			setState(new UsbPdIdleState(this));
		} else {
			super.handle(data);
		}
	}
	
	@Override
	/* package */ void startUpdate() {
		logger.info("startUpdate(). Will start when identification is completed.");
		// This does not switch state. The flag only defers the update until identification
		// completes.
		updateRequested = true;
	}	
	
	@Override // State
	/* package */ boolean isInitialState() {
		// Returning true lets UsbPdKeyConversationHandler.setState accept this state for a serial
		// number that has no conversation yet.
		return true;
	}
	
	@Override // ParentState
	public void onChildStateNotification(int childId, String code, Object... params) {
		// Only the PD firmware child's NOTIFY_PD_FIRMWARE code is forwarded, with params[0] cast
		// to String as the version. Every other notification is dropped.
		if (childId == CHILD_READ_PD_FIRMWARE) {
			if ("ReadPdFirmware.NOTIFY_PD_FIRMWARE".equals(code)) {
				EventBusProvider.post(new UsbPdUsbFirmwareVersionResponse(serialNumber, (String) params[0]));
			}	
		}
	}
	
	@Override // ParentState
	public void onChildStateSucceeded(int childId) {
		switch (childId) {
		case CHILD_READ_PD_FIRMWARE: {
			// A fresh builder is made here, so a reset and rerun of the chain never mixes in
			// values from an earlier attempt.
			cliqKeyBuilder = new CliqKeyBuilder();
			goToChildState(new ReadCliqIdentity(this, CHILD_READ_CLIQ_IDENTITY, cliqKeyBuilder));
			break;
		}
		case CHILD_READ_CLIQ_IDENTITY:{
			goToChildState(new ReadBattery(this, CHILD_READ_KEY_BATTERY, cliqKeyBuilder));
			break;
		}
		case CHILD_READ_KEY_BATTERY: {
			goToChildState(new ReadFirmware(this, CHILD_READ_KEY_FIRMWARE, cliqKeyBuilder));
			break;
		}
		case CHILD_READ_KEY_FIRMWARE: {
			// finish() runs before the broken/update check. After the key firmware read, this is
			// the end of the chain.
			finish();
			startUpdateIfRequestedAndKeyNotBroken();
			break;
		}
		default: {
			throw new IllegalStateException("Unknown child id " + childId);
		}
		}
	}

	private void startUpdateIfRequestedAndKeyNotBroken() {
		// getKey() is dereferenced without a null check, so a key must be available at this point.
		// A broken key is reported instead of starting an update, even if one was requested.
		if (getKey().isBroken()) {
			usbPdServiceListener.onUsbPdBroken(serialNumber);
		} else if (updateRequested) {
			EventBusProvider.post(new UsbPdRequestStartUpdate(serialNumber));
		}
	}	
	
	@Override // ParentState
	public void onChildStateFailed(int childId, String code, Object... params) {
		switch (childId) {
		case CHILD_READ_PD_FIRMWARE:
		case CHILD_READ_CLIQ_IDENTITY: 
		case CHILD_READ_KEY_BATTERY: 
		case CHILD_READ_KEY_FIRMWARE: {
			// Each of the four reads fails the same way: a generic UNKNOWN error is posted, and
			// then the state resets.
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
			UsbPdIdentificationParentState rhs = (UsbPdIdentificationParentState) obj;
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
