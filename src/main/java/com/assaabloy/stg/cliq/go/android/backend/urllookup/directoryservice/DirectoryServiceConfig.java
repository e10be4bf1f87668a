/*
 * Process-wide holder of the Directory Service URL. A lazily created singleton keeps the chosen
 * URL in private shared preferences and falls back to the default built from the bundled
 * properties file when none is stored. Every change calls all registered listeners with the new
 * value, and tests can swap or clear the singleton through the nested helper.
 */
package com.assaabloy.stg.cliq.go.android.backend.urllookup.directoryservice;

import android.content.Context;
import android.content.SharedPreferences;

import com.assaabloy.stg.cliq.android.common.util.ContextProvider;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the current Directory Service URL and notifies listeners when it changes.
 */
public class DirectoryServiceConfig {

    private static final String PREFERENCES_DCS_NAME = "__dcs__";
    private static final String PREFERENCES_DCS_KEY_URL = "URL";

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile DirectoryServiceConfig instance;

    private final List<Listener> listeners = Collections.synchronizedList(new ArrayList<Listener>());

    private final SharedPreferences preferences;
    private final DirectoryServiceConfigFile directoryServiceConfigFile;

    private DirectoryServiceConfig() {
        preferences = ContextProvider.getSharedPreferences(PREFERENCES_DCS_NAME, Context.MODE_PRIVATE);
        directoryServiceConfigFile = new DirectoryServiceConfigFile();
    }

    public static DirectoryServiceConfig getInstance() {
        // Reading the volatile field once into a local keeps the already-created path to one
        // volatile read; the second check inside the lock stops two threads that both saw null
        // from creating two instances.
        DirectoryServiceConfig directoryServiceConfig = instance;

        if (directoryServiceConfig == null) {
            synchronized (DirectoryServiceConfig.class) { // while we are in this block
                directoryServiceConfig = instance;        // no other thread can change instance in synchronized method

                if (directoryServiceConfig == null) {
                    directoryServiceConfig = new DirectoryServiceConfig();

                    instance = directoryServiceConfig;
                }
            }
        }

        return directoryServiceConfig;
    }

    public String getCurrentUrl() {
        // The default is computed as an argument on every call, even when a URL is stored, so a
        // missing or non-numeric port property makes this throw NumberFormatException.
        return preferences.getString(PREFERENCES_DCS_KEY_URL, directoryServiceConfigFile.getDefaultUrl());
    }

    public boolean isCurrentUrl(String url) {
        return url.equalsIgnoreCase(getCurrentUrl());
    }

    public void setCurrentUrl(String url) {
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // getCurrentUrl already returns the new value when listeners are told.
        preferences.edit()
                .putString(PREFERENCES_DCS_KEY_URL, url)
                .apply();
        notifyListeners(url);
    }

    public String getProductionUrl() {
        return directoryServiceConfigFile.getProductionUrl();
    }

    public String getReferenceUrl() {
        return directoryServiceConfigFile.getReferenceUrl();
    }

    public void registerListener(Listener listener) {
        listeners.add(listener);
    }

    /**
     * Iteration holds the list's own lock, as a synchronized list requires; callbacks run on the
     * caller's thread under that lock, so a listener must not add listeners from inside its
     * callback.
     */
    private void notifyListeners(String newUrl) {
        synchronized (listeners) {
            for (Listener listener : listeners) {
                listener.onDirectoryServiceUrlUpdated(newUrl);
            }
        }
    }

    public interface Listener {
        void onDirectoryServiceUrlUpdated(String newUrl);
    }

    /**
     * Should only be used by tests.
     */
    public static final class CallFromTestsOnly {

        private CallFromTestsOnly() {
        }

        public static void resetInstance() {
            instance = null;
        }

        public static void setInstance(DirectoryServiceConfig directoryServiceConfig) {
            DirectoryServiceConfig.instance = directoryServiceConfig;
        }
    }
}
