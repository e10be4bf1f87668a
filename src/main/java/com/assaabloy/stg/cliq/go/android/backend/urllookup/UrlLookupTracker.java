/*
 * Package-private static helper holding tracking labels for URL lookup failures; each of its four
 * track methods only checks that the given MksId is non-null, throwing NullPointerException
 * otherwise, and the class cannot be instantiated.
 */
package com.assaabloy.stg.cliq.go.android.backend.urllookup;

import app.key.MksId;

import org.apache.commons.lang3.Validate;

/**
 * Methods used to track URL lookup failures.
 */
final class UrlLookupTracker {

    /**
     * These label constants are package-private, so only code in this package can reach them.
     */
    static final String CATEGORY = "Remote server URL lookup";

    static final String STATUS_FAILED = "Failed";

    static final String TYPE_OVERRIDE = "Override";
    static final String TYPE_DS_CACHE = "Directory Service Cache";
    static final String TYPE_DS_LIVE = "Directory Service Live";

    private UrlLookupTracker() {

    }

    static void trackOverriddenUrlFailed(MksId mksId) {
        Validate.notNull(mksId);
    }

    static void trackNoUrlAvailableFromDsCache(MksId mksId) {
        Validate.notNull(mksId);
    }

    static void trackNoUrlAvailableFromDsLive(MksId mksId) {
        Validate.notNull(mksId);
    }

    static void trackDsLiveUrlFailed(MksId mksId) {
        Validate.notNull(mksId);
    }
}
