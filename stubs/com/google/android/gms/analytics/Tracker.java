/*
 * Stand-in for the old Google Analytics library (com.google.android.gms:play-services-analytics),
 * which Maven Central does not serve. It holds only the members the app calls and sends nothing.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    Tracker() {
    }

    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}
