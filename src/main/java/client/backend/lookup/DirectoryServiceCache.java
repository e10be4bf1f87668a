/*
 * Persists the three service URLs found for an MksId in the shared CliqCache store, one value per
 * URL under keys with a common prefix. Entries are written and read as a group, and clear drops
 * every key with that prefix at once.
 */
package client.backend.lookup;

import app.cache.CliqCache;

import app.key.MksId;

import app.platform.log.Logger;

import client.backend.HttpResponseCode;

import java.util.Locale;

class DirectoryServiceCache {

    private final Logger logger = new Logger(this, "DirectoryServiceCacheUr");
    private final CliqCache store = CliqCache.getInstance();

    /**
     * E.g. AA code 7, MKS name "abc" and suffix "cwmUrl" give the key "ds_cache.7:abc:cwmUrl".
     */
    private static String buildKey(final MksId mksId, final String suffix) {
        return String.format(Locale.ROOT, "%s%d:%s:%s", "ds_cache.", mksId.getAaCode(), mksId.getMksName().getName(), suffix);
    }

    private static boolean isCacheKey(final String key) {
        return key.startsWith("ds_cache.");
    }

    public UrlEntry getEntry(final MksId mksId) throws EntryNotFoundException {
        logger.debug(String.format("getEntry(mksId=[%s])", mksId));

        final String cwmUrl = store.getValue(buildKey(mksId, "cwmUrl"));
        final String enrollmentUrl = store.getValue(buildKey(mksId, "enrollmentUrl"));
        final String remoteUrl = store.getValue(buildKey(mksId, "remoteUrl"));

        // A partially stored entry counts as missing, so this method never returns a UrlEntry
        // built from a null URL.
        if (cwmUrl == null || enrollmentUrl == null || remoteUrl == null) {
            throw new EntryNotFoundException(String.format(Locale.ROOT, "Entry for %s was not found.", mksId));
        }

        return new UrlEntry(cwmUrl, enrollmentUrl, remoteUrl);
    }

    void clear() {
        logger.info("clearAll()");
        // Removes the entries of all MksIds, not just one, since every key built here starts with
        // the prefix.
        store.removeIf(DirectoryServiceCache::isCacheKey);
    }

    void putEntry(final MksId mksId, final UrlEntry entry) {
        logger.info(String.format("putEntry(mksId=[%s], entry=[%s])", mksId, entry));

        store.putValue(buildKey(mksId, "cwmUrl"), entry.getCwmUrl());
        store.putValue(buildKey(mksId, "enrollmentUrl"), entry.getEnrollmentUrl());
        // The public URL is stored under the "remoteUrl" key, which getEntry reads back as the
        // third UrlEntry argument.
        store.putValue(buildKey(mksId, "remoteUrl"), entry.getPublicUrl());
    }

    /**
     * Carries NOT_FOUND so a cache miss looks like any other UrlLookupException to callers.
     */
    static class EntryNotFoundException extends UrlLookupException {
        EntryNotFoundException(final String message) {
            super(message, HttpResponseCode.NOT_FOUND);
        }
    }
}
