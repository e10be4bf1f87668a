/*
 * Stores and reads the URL entry of an MksId in the shared CliqCache, splitting each entry into
 * three string values whose keys are built from a fixed prefix, the aaCode, the MKS name and a
 * suffix. getEntry returns an entry only when all three values are present and otherwise throws
 * EntryNotFoundException carrying NOT_FOUND. putEntry writes the three values. removeEntry deletes
 * only the keys of one MksId, while clearAll deletes every key with the prefix and leaves the
 * cache's other keys alone.
 */
package com.assaabloy.stg.cliq.go.android.backend.urllookup;

import com.assaabloy.stg.cliq.go.android.domain.log.Logger;

import client.backend.HttpResponseCode;
import client.backend.lookup.UrlLookupException;
import app.cache.CliqCache;
import app.key.MksId;

import java.util.Locale;

import lombok.SneakyThrows;

class DirectoryServiceCacheUrlLookup implements UrlLookup {
    private static final String TAG = "DirectoryServiceCacheUr";
    private static final String KEY_PREFIX = "ds_cache.";
    private static final String KEY_SUFFIX_CWM_URL = "cwmUrl";
    private static final String KEY_SUFFIX_ENROLLMENT_URL = "enrollmentUrl";
    private static final String KEY_SUFFIX_REMOTE_URL = "remoteUrl";

    private final Logger logger = new Logger(this, TAG);
    private final CliqCache cliqCache = CliqCache.getInstance();

    /**
     * Example: aaCode 12, name "abc" and suffix cwmUrl give "ds_cache.12:abc:cwmUrl"; putEntry,
     * getEntry and removeEntry all build keys here, so they stay in step.
     */
    private static String createKey(MksId mksId, String key) {
        return String.format(Locale.ROOT, "%s%d:%s:%s", KEY_PREFIX, mksId.getAaCode(), mksId.getMksName()
                .getName(), key);
    }

    void clearAll() {
        logger.info("clearAll()");
        // Matches by prefix, so the entries of every MksId are dropped in one pass.
        cliqCache.removeIf((key) -> key.startsWith(KEY_PREFIX));
    }

    @SneakyThrows
    @Override
    public UrlEntry getEntry(MksId mksId) throws EntryNotFoundException {
        logger.debug(String.format("getEntry(mksId=[%s])", mksId));
        String cwmUrl = cliqCache.getValue(createKey(mksId, KEY_SUFFIX_CWM_URL));
        String enrollmentUrl = cliqCache.getValue(createKey(mksId, KEY_SUFFIX_ENROLLMENT_URL));
        String remoteUrl = cliqCache.getValue(createKey(mksId, KEY_SUFFIX_REMOTE_URL));
        // Any one missing value counts as no entry, so a partly written entry is never returned.
        if (cwmUrl == null || enrollmentUrl == null || remoteUrl == null) {
            throw new EntryNotFoundException(String.format(Locale.ROOT, "Entry for %s was not found.", mksId));
        }
        return new UrlEntry(cwmUrl, enrollmentUrl, remoteUrl);
    }

    void putEntry(MksId mksId, UrlEntry urlEntry) {
        logger.info(String.format("putEntry(mksId=[%s], entry=[%s])", mksId, urlEntry));
        cliqCache.putValue(createKey(mksId, KEY_SUFFIX_CWM_URL), urlEntry.getCwmUrl());
        cliqCache.putValue(createKey(mksId, KEY_SUFFIX_ENROLLMENT_URL), urlEntry.getEnrollmentUrl());
        cliqCache.putValue(createKey(mksId, KEY_SUFFIX_REMOTE_URL), urlEntry.getRemoteUrl());
    }

    void removeEntry(MksId mksId) {
        logger.info(String.format("removeEntry(mksId=[%s])", mksId));
        // The three keys are rebuilt for each cache key tested; only exact matches for this mksId
        // are removed.
        cliqCache.removeIf((key) ->
                key.equals(createKey(mksId, KEY_SUFFIX_CWM_URL))
                        || key.equals(createKey(mksId, KEY_SUFFIX_ENROLLMENT_URL))
                        || key.equals(createKey(mksId, KEY_SUFFIX_REMOTE_URL))
        );
    }

    /**
     * Carries NOT_FOUND so callers that handle UrlLookupException can tell a cache miss apart by
     * its response code.
     */
    static class EntryNotFoundException extends UrlLookupException {
        private static final long serialVersionUID = 4498095153162919107L;

        EntryNotFoundException(String message) {
            super(message, HttpResponseCode.NOT_FOUND);
        }
    }
}
