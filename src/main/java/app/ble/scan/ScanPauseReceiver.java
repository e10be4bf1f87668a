/*
 * Listens on the app-local LocalBroadcastManager for pause, resume and force-resume scan actions
 * and passes them to abstract hooks, with the reason taken from the reason extra. Subclasses
 * decide what a reason means; BleCliqScannerImpl treats scanning as paused while any reason is
 * held.
 */
package app.ble.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.platform.log.Logger;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

abstract class ScanPauseReceiver extends BroadcastReceiver {

    private final Logger logger =
            new Logger(this, "ScanPauseReceiver");

    private volatile Runnable unregisterAction;


    ScanPauseReceiver() {
        this.unregisterAction = () -> { /*NOP*/ };
    }


    abstract void onForceResume();


    abstract void onPause(String pauseReason);


    abstract void onResume(String resumeReason);


    void register(Context context) {
        final LocalBroadcastManager manager = LocalBroadcastManager
                .getInstance(context.getApplicationContext());

        // Local broadcasts only: intents sent through the system context do not reach this
        // receiver.
        manager.registerReceiver(this, createPauseFilter());
    }


    private static IntentFilter createPauseFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("ScanPauseReceiver.ACTION_PAUSE_SCAN");
        filter.addAction("ScanPauseReceiver.ACTION_RESUME_SCAN");
        filter.addAction("ScanPauseReceiver.ACTION_FORCE_RESUME_SCAN");
        return filter;
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        if ( intent == null ) {
            return;
        }

        final String action = intent.getAction();

        if ( "ScanPauseReceiver.ACTION_PAUSE_SCAN".equals(action) ) {
            // A pause or resume without the reason extra falls back to the default passed here, so
            // reasonless pauses and resumes match each other.
            String reason = getReasonExtra(intent, "ScanPauseReceiver.EXTRA_REASON", "");
            onPause(reason);
        } else if ( "ScanPauseReceiver.ACTION_RESUME_SCAN".equals(action) ) {
            String reason = getReasonExtra(intent, "ScanPauseReceiver.EXTRA_REASON", "");
            onResume(reason);
        } else if ( "ScanPauseReceiver.ACTION_FORCE_RESUME_SCAN".equals(action) ) {
            // Force resume carries no reason; other actions are ignored.
            onForceResume();
        }
    }


    private static String getReasonExtra(Intent intent, String key, String dodo) {
        String reason = intent.getStringExtra(key);
        // Returns dodo when the key is absent.
        return reason == null ? dodo : reason;
    }
}
