/*
 * Drives one key update as a fixed chain of child states for LEDs, buzzer and the update itself,
 * each identified by an integer id. init either reports a broken key and finishes, or reports
 * UPDATING and starts the first child. Each success callback picks the next child, so the order
 * lives in onChildStateSucceeded. A failed update child diverts to a failure chain (download LED
 * off, error LED on, failure buzzer), while a failure of any other child ends the callback without
 * starting another child. Completing the success chain posts BlePdUpdateSucceeded on the event bus
 * before finishing.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.pd;

import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import client.backend.HttpResponseCode;
import com.assaabloy.stg.cliq.go.android.backend.ServerEndpoint;
import com.assaabloy.stg.cliq.go.android.domain.CliqKey;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.pd.BlePdUpdateSucceeded;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.childstates.Buzzer;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.childstates.Led;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.childstates.Update;

import app.cache.notify.MacAddress;

/**
 * Update parent state. Encapsulates the logic for how a Connect Key should behave during an update
 * process that involves both outgoing and incoming data, and notification to observers.
 */
class BlePdUpdateParentState extends AbstractParentState {

    @SuppressWarnings("unused")
    private final static String TAG = "BlePdUpdateParentState";

    /**
     * Each id is handed to its child on creation and comes back in the success and failure
     * callbacks; the values are kept equal to the copies in CallFromTestsOnly.
     */
    private static final int CHILD_LED_DOWNLOAD_BLINKING = 1;
    private static final int CHILD_BUZZER_REMINDER_OFF = 2;
    private static final int CHILD_LED_ERROR_OFF = 3;
    private static final int CHILD_UPDATE = 4;
    private static final int CHILD_LED_DOWNLOAD_ON = 5;
    private static final int CHILD_BUZZER_REMINDER_SUCCESS = 6;
    private static final int CHILD_LED_DOWNLOAD_OFF = 7;
    private static final int CHILD_LED_ERROR_ON = 8;
    private static final int CHILD_BUZZER_REMINDER_FAILURE = 9;

    BlePdUpdateParentState(State previousState, CliqKey cliqKey) {
        super(BlePdUpdateParentState.class.getSimpleName(), previousState, cliqKey);
    }

    @Override
    void init() {
        // A broken key skips super.init and the whole child chain: only the broken callback is
        // sent before finishing, with no UPDATING status.
        if (getKey().isBroken()) {
            blePdServiceListener.onBlePdBroken(macAddress);
            finish();
        } else {
            super.init();
            blePdServiceListener.onBlePdStatusChanged(macAddress, BlePdStatus.UPDATING);
            goToChildState(Led.createDownloadBlinking(this, CHILD_LED_DOWNLOAD_BLINKING));
        }
    }

    @Override
    public void onChildStateSucceeded(int id) {
        // Success path: 1 blinking download LED, 2 reminder buzzer off, 3 error LED off, 4 update,
        // 5 download LED on, 6 success buzzer, then finish. Failure path after the update: 7
        // download LED off, 8 error LED on, 9 failure buzzer, then finish.
        switch (id) {
            case CHILD_LED_DOWNLOAD_BLINKING:
                goToChildState(Buzzer.createReminderOff(this, CHILD_BUZZER_REMINDER_OFF));
                break;
            case CHILD_BUZZER_REMINDER_OFF:
                goToChildState(Led.createErrorOff(this, CHILD_LED_ERROR_OFF));
                break;
            case CHILD_LED_ERROR_OFF:
                goToChildState(new Update(this, CHILD_UPDATE));
                break;
            case CHILD_UPDATE:
                goToChildState(Led.createDownloadOn(this, CHILD_LED_DOWNLOAD_ON));
                break;
            case CHILD_LED_DOWNLOAD_ON:
                goToChildState(Buzzer.createReminderSuccess(this, CHILD_BUZZER_REMINDER_SUCCESS));
                break;
            case CHILD_BUZZER_REMINDER_SUCCESS:
                // Success is announced only after the success buzzer child completes. If the
                // download LED or success buzzer child fails after a good update, this event is
                // never posted.
                EventBusProvider.post(new BlePdUpdateSucceeded(new MacAddress(macAddress)));
                finish();
                break;
            case CHILD_LED_DOWNLOAD_OFF:
                goToChildState(Led.createErrorOn(this, CHILD_LED_ERROR_ON));
                break;
            case CHILD_LED_ERROR_ON:
                goToChildState(Buzzer.createReminderFailure(this, CHILD_BUZZER_REMINDER_FAILURE));
                break;
            case CHILD_BUZZER_REMINDER_FAILURE:
                // End of the failure chain, with no success event; any backend error was already
                // reported when the update child failed.
                finish();
                break;
            default:
                // Reached only for an id this class never issues.
                throw new IllegalStateException("Unknown child id " + id);
        }
    }

    @Override
    public void onChildStateFailed(int id, String errorMsg, Object... params) {
        // For failures outside the update child, the chain simply stops here: this method starts
        // no next child and does not call finish.
        switch (id) {
            case CHILD_LED_DOWNLOAD_BLINKING:
            case CHILD_BUZZER_REMINDER_OFF:
            case CHILD_LED_ERROR_OFF:
                break;
            case CHILD_UPDATE:
                // Only backend errors are reported to the listener, with params cast in the order
                // endpoint then response code. Other update errors skip the listener but still
                // enter the failure chain.
                if ("Update.ERROR_BACKEND".equals(errorMsg)) {
                    notifyUpdateFailed((ServerEndpoint) params[0], (HttpResponseCode) params[1]);
                }
                // The failure chain starts whatever the error message, so the LEDs and buzzer
                // signal failure in every case.
                goToChildState(Led.createDownloadOff(this, CHILD_LED_DOWNLOAD_OFF));
                break;
            case CHILD_LED_DOWNLOAD_ON:
            case CHILD_BUZZER_REMINDER_SUCCESS:
            case CHILD_LED_DOWNLOAD_OFF:
            case CHILD_LED_ERROR_ON:
            case CHILD_BUZZER_REMINDER_FAILURE:
                break;
            default:
                throw new IllegalStateException("Unknown child id " + id);
        }
    }

    private void notifyUpdateFailed(ServerEndpoint serverEndpoint, HttpResponseCode httpResponseCode) {
        blePdServiceListener.onBlePdUpdateFailed(macAddress, serverEndpoint, httpResponseCode);
    }

    static final class CallFromTestsOnly {

        static final int CHILD_LED_DOWNLOAD_BLINKING = 1;
        static final int CHILD_BUZZER_REMINDER_OFF = 2;
        static final int CHILD_LED_ERROR_OFF = 3;
        static final int CHILD_UPDATE = 4;
        static final int CHILD_LED_DOWNLOAD_ON = 5;
        static final int CHILD_BUZZER_REMINDER_SUCCESS = 6;
        static final int CHILD_LED_DOWNLOAD_OFF = 7;
        static final int CHILD_LED_ERROR_ON = 8;
        static final int CHILD_BUZZER_REMINDER_FAILURE = 9;

        private CallFromTestsOnly() {
        }

    }

}
