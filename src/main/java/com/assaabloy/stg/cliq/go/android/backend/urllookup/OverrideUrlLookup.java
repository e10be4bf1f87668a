/*
 * A PersistedUrlLookup bound to the "directory_service_override" preferences file, which
 * UrlLookupService reads and writes as per-MksId URL overrides.
 */
package com.assaabloy.stg.cliq.go.android.backend.urllookup;

import android.content.SharedPreferences;

class OverrideUrlLookup extends PersistedUrlLookup {
    public static final String TAG = "OverrideUrlLookup";
    private static final String PREFERENCES_FILE_NAME = "directory_service_override";

    OverrideUrlLookup() {
        super(TAG, PREFERENCES_FILE_NAME);
    }

    private OverrideUrlLookup(SharedPreferences sharedPreferences) {
        super(TAG, sharedPreferences);
    }

    /**
     * Lets tests pass in their own SharedPreferences instead of opening the named file through
     * AppContext.
     */
    static final class CallFromTestsOnly {
        private CallFromTestsOnly() {
        }

        static OverrideUrlLookup newInstance(SharedPreferences sharedPreferences) {
            return new OverrideUrlLookup(sharedPreferences);
        }
    }
}
