/*
 * Sets up the process-wide application services once in onCreate, and the order matters. It first
 * registers a log listener, so the debug line that follows has a listener. It then stores the
 * application in ContextProvider and registers three broadcast receivers on the application
 * context. After that it prepares the file logger under a fixed name and registers it as a second
 * listener. Finally it initialises ThreadUtil and starts the analytics and login services.
 * Registering the file logger comes after prepare, so the logger is set up before it receives any
 * entry.
 */
package com.assaabloy.stg.cliq.go.android;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliq.android.common.util.ThreadRunner;
import com.assaabloy.stg.cliq.android.common.util.ThreadUtil;
import com.assaabloy.stg.cliq.android.common.util.log.AndroidLogger;
import com.assaabloy.stg.cliq.android.common.util.log.FileLogger;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.main.BluetoothStateChangeBroadcastReceiver;
import com.assaabloy.stg.cliq.go.android.main.analytics.services.GoogleAnalyticsService;
import com.assaabloy.stg.cliq.go.android.main.login.services.LoginService;
import com.google.android.gms.analytics.AnalyticsReceiver;
import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class CliqApplication extends Application {
    /**
     * Name given to FileLogger.prepare for this app's log.
     */
    private static final String LOG_NAME = "cliq_go";
    public static final String TAG = "CliqApplication";

    private final Logger logger = new Logger(this, TAG);

    @Override
    public void onCreate() {
        super.onCreate();
        // Registered before the first logger call below, so onCreate's own debug line is passed to
        // this listener.
        Logger.registerListener("AndroidLogger", new AndroidLogger());
        logger.debug("onCreate()");

        // Stored before receivers and services are set up, so code run later in startup can read
        // the application from ContextProvider.
        ContextProvider.setApplication(this);
        final Context applicationContext = getApplicationContext();
        registerBroadcastReceivers(applicationContext);

        final FileLogger fileLogger = FileLogger.getInstance();
        // prepare is called before registerListener, so the file logger is ready before the first
        // entry is sent to it.
        fileLogger.prepare(LOG_NAME);
        Logger.registerListener("FileLogger", fileLogger);
        ThreadUtil.init(new ThreadRunner());

        startService(new Intent(getApplicationContext(), GoogleAnalyticsService.class));
        startService(new Intent(getApplicationContext(), LoginService.class));
    }

    /**
     * Registers three receivers on the application context rather than on an activity, so they are
     * tied to the application object. The receivers are for Bluetooth state changes, analytics
     * dispatch and install-referrer broadcasts.
     */
    private static void registerBroadcastReceivers(final Context applicationContext) {
        final BroadcastReceiver bluetoothStatusReceiver = new BluetoothStateChangeBroadcastReceiver();
        applicationContext.registerReceiver(bluetoothStatusReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        final BroadcastReceiver gaReceiver = new AnalyticsReceiver();
        final IntentFilter filter2 = new IntentFilter("com.google.android.gms.analytics.ANALYTICS_DISPATCH");
        applicationContext.registerReceiver(gaReceiver, filter2);

        final BroadcastReceiver campaignTrackingReceiver = new CampaignTrackingReceiver();
        final IntentFilter campaignTrackingFilter = new IntentFilter("com.android.vending.INSTALL_REFERRER");
        applicationContext.registerReceiver(campaignTrackingReceiver, campaignTrackingFilter);
    }
}
