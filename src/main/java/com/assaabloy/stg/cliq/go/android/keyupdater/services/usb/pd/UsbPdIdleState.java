/*
 * Waits for the next action on a PD that holds either no key (cliqKey null, reported EMPTY) or an
 * already identified key (reported IDLE). On entry it schedules continueIdentifying for this
 * serial after 500 ms. If the handler still holds this state at that time, identifyKeyInPd moves
 * to polling identification, and that state can later come back here. startUpdate either
 * identifies first or goes straight to updating, depending on whether a key is known.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.usb.pd;

import android.os.Handler;

import com.assaabloy.stg.cliq.android.common.util.ByteUtil;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.domain.CliqKey;
import com.assaabloy.stg.cliq.go.android.keyupdater.util.BackgroundThreadHandler;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class UsbPdIdleState extends State {

	public static final String TAG = UsbPdIdleState.class.getSimpleName();
	
	private final Logger logger = new Logger(this, TAG);
	
    /**
     * The delay between init and the next identification poll, in milliseconds.
     */
    private static final int KEY_POLLING_DELAY_MILLIS = 500;

    private final Handler backgroundHandler = BackgroundThreadHandler.getInstance();
    
    /**
     * Null means the PD has no identified key. The two-argument constructor rejects null, so only
     * the one-argument constructor produces this case.
     */
    private final CliqKey cliqKey;

    /* package */ UsbPdIdleState(State previousState) {
        super(previousState);
        cliqKey = null;
    }

    /* package */ UsbPdIdleState(State previousState, CliqKey cliqKey) {
        super(previousState);
        
        Validate.notNull(cliqKey);
        this.cliqKey = cliqKey;
    }
    
    @Override
    /* package */ void init() {
    	
    	logger.debug("init()");
    	
        usbPdServiceListener.onUsbPdStatusChanged(serialNumber, cliqKey == null ? UsbPdStatus.EMPTY : UsbPdStatus.IDLE);

        // The runnable goes through the conversation handler by serial number rather than through
        // this object. If the state was replaced meanwhile, the poll reaches whatever state is
        // current. If the conversation was removed, the handler only logs a warning.
        backgroundHandler.postDelayed(new Runnable() {
			
			@Override
			public void run() {
	        	keyConversationHandler.continueIdentifying(serialNumber);
			}
		}, KEY_POLLING_DELAY_MILLIS);
    }
    
    @Override
    /* package */ void handle(byte[] data) {
    	// In idle, incoming data is only logged and never changes state.
    	logger.debug(String.format("handle(data=[%s])", ByteUtil.toHexString(data)));
    }

    @Override
    /* package */ void identifyKeyInPd() {
    	
        // The known key, possibly null, is passed on. If the polling state then reads the same
        // identity, it can skip the battery and firmware reads.
        setState(new UsbPdPollingIdentificationParentState(this, cliqKey));
    }
    
    @Override
    /* package */ void startUpdate() {
        if (cliqKey == null) {
        	// With no key, setState runs the polling state's init first. The following
        	// startUpdate() then only sets that state's updateRequested flag, so the update
        	// request is posted once identification finishes.
        	State newState = new UsbPdPollingIdentificationParentState(this);
            setState(newState);
            newState.startUpdate();
        } else {
            // With a known key, identification is skipped and the update state receives the key
            // directly.
            setState(new UsbPdUpdateParentState(this, cliqKey));
        }
    }
    
    @Override // java.lang.Object
    public boolean equals(Object obj) {

        if (this == obj){
        	return true;
        } else if ((obj == null) || (getClass() != obj.getClass())){
        	return false;
        } else {
        	UsbPdIdleState rhs = (UsbPdIdleState) obj;
        	return new EqualsBuilder()
        			.appendSuper(super.equals(obj))
        			.append(cliqKey, rhs.cliqKey)
        			.isEquals();
        }
    }
    @Override // java.lang.Object
    public int hashCode() {
    	return new HashCodeBuilder(17, 37)
    			.appendSuper(super.hashCode())
    			.append(cliqKey)
    			.toHashCode();
    }
	
}
