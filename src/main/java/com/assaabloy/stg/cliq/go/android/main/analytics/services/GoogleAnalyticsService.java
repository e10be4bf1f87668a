/*
 * Turns start commands into analytics hits. Each start intent names an action and carries an
 * AppView or Event parcelable under the matching extra key. onStartCommand reads the parcelable's
 * fields and hands them to trackAppView or trackEvent. Both send through the single Tracker that
 * onCreate builds before any command arrives.
 */
package com.assaabloy.stg.cliq.go.android.main.analytics.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.assaabloy.stg.cliq.go.android.main.analytics.messages.AppView;
import com.assaabloy.stg.cliq.go.android.main.analytics.messages.Event;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class GoogleAnalyticsService extends Service {

    /**
     * Callers must pair each action with its extra: ACTION_TRACK_APP_VIEW with
     * EXTRA_TRACK_APP_VIEW_PARCELABLE, and ACTION_TRACK_EVENT with EXTRA_TRACK_EVENT_PARCELABLE.
     */
    public static final String ACTION_TRACK_APP_VIEW = "trackAppViewAction";
    public static final String ACTION_TRACK_EVENT = "trackEventAction";
    public static final String EXTRA_TRACK_APP_VIEW_PARCELABLE = "trackAppViewExtra";
    public static final String EXTRA_TRACK_EVENT_PARCELABLE = "trackEventExtra";
    private Tracker tracker;

    public GoogleAnalyticsService() {
    }

    /**
     * Stores a given tracker without going through onCreate; if onCreate runs afterwards, it
     * replaces this tracker.
     */
    GoogleAnalyticsService(Tracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onCreate() {
        this.tracker = GoogleAnalytics.getInstance(getApplicationContext()).newTracker(
                "UA-00000000-0");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system restart the service with a null intent, so a null intent is
        // treated as having no action.
        String action = (intent == null ? null : intent.getAction());

        // Unknown or missing actions fall through and send nothing.
        if (action != null) {
            if (ACTION_TRACK_APP_VIEW.equals(action)) {
                AppView appView = intent.getParcelableExtra(EXTRA_TRACK_APP_VIEW_PARCELABLE);
                trackAppView(appView.getScreenName());
            }
            else if (ACTION_TRACK_EVENT.equals(action)) {
                Event event = intent.getParcelableExtra(EXTRA_TRACK_EVENT_PARCELABLE);
                trackEvent(event.getCategory(), event.getAction(), event.getLabel(), event.getValue());
            }
        }
        // START_STICKY asks the system to recreate the service if it is killed, which is why the
        // null-intent check above is needed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // This is a started service, not a bound service.
        return new DoNothingBinder();
    }

    private void trackAppView(String screenName) {
        // The screen name is set on the tracker itself before the hit is built, so this hit
        // carries it and later hits on the same tracker keep it.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    private void trackEvent(String category, String action, String label, long value) {
        tracker.send(new HitBuilders.EventBuilder()
                             .setCategory(category)
                             .setAction(action)
                             .setLabel(label)
                             .setValue(value)
                             .build());
    }

    private static class DoNothingBinder extends Binder {
    }
}
