/*
 * Stand-in for the old Google Analytics library (com.google.android.gms:play-services-analytics),
 * which Maven Central does not serve. It holds only the members the app calls and sends nothing.
 */
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
