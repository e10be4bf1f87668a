/*
 * Routes failure events from several key, cylinder and enrollment operations to one place, so
 * screens need not each react to them. Each handler is an EventBus subscriber delivered on the
 * main thread; it logs the event at debug level and passes the event's error code to
 * restartAppIfNeeded. Only ErrorCode.UNAUTHORIZED leads anywhere further: restartApp builds an
 * intent for LoginActivity and starts it from the held context, replacing the current task.
 * Handlers fire only after the instance is registered with an event bus.
 */
package com.assaabloy.stg.cliq.go.android.errors;

import android.content.Context;
import android.content.Intent;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.dataprovider.ErrorCode;
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.CylindersRefreshedFailed;
import com.assaabloy.stg.cliq.go.android.main.enrollment.messages.MksDirectoryFailed;
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyAuthorizationsFailed;
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyHandInFailed;
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyHandoutFailed;
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyNameFailed;
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyScheduleFailed;
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyValidityFailed;
import com.assaabloy.stg.cliq.go.android.main.login.LoginActivity;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * ErrorListener is the class in the app that listens to all relevant error events
 * and reacts on them instead of doing it in all activities.
 *
 */
public class ErrorListener {

    public static final String TAG = "ErrorListener";

    /**
     * The logger is tied to this instance and tagged with TAG.
     */
    private final Logger logger = new Logger(this, TAG);

    /**
     * Held for the object's lifetime and used both as the intent's source and to start the login
     * activity.
     */
    private final Context context;

    public ErrorListener(Context context) {
        this.context = context;
    }

    /**
     * Handle failed key edits for all the different use cases
     * @param event which triggers the error
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EditKeyValidityFailed event) {
        // The event is logged through its own toString before its code is checked.
        logger.debug(String.format("onEvent(event=[%s])", event));
        restartAppIfNeeded(event.getErrorCode());
    }

    /**
     * Like the handler above, this and the following handlers differ only in the event type they
     * subscribe to.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EditKeyScheduleFailed event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        restartAppIfNeeded(event.getErrorCode());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EditKeyNameFailed event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        restartAppIfNeeded(event.getErrorCode());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EditKeyHandInFailed event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        restartAppIfNeeded(event.getErrorCode());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EditKeyHandoutFailed event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        restartAppIfNeeded(event.getErrorCode());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CylindersRefreshedFailed event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        restartAppIfNeeded(event.getErrorCode());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EditKeyAuthorizationsFailed event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        restartAppIfNeeded(event.getErrorCode());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(MksDirectoryFailed event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        restartAppIfNeeded(event.getErrorCode());
    }


    /**
     * Method to check if the error has triggered a not authorized code, if so the app should be restarted.
     */
    private void restartAppIfNeeded(ErrorCode error) {
        // A null code or any value other than UNAUTHORIZED leaves the app as it is, so the event
        // is then only logged.
        if (error == ErrorCode.UNAUTHORIZED) {
            restartApp();
        }
    }

    /**
     * Restarts the app, clears the current activities and starts it from the login activity.
     */
    private void restartApp() {
        Intent loginIntent = new Intent(context, LoginActivity.class);
        // NEW_TASK lets a non-activity context start the activity, and combined with CLEAR_TASK it
        // finishes the existing task first, so back navigation cannot return to screens from
        // before the restart.
        loginIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(loginIntent);
    }

    public Context getContext() {
        return context;
    }


}
