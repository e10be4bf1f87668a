/*
 * Per-lookup state machine that picks the URLs for one MksId, preferring the cache and falling
 * back to the live directory. The first fetchUrls tries the cache; a further fetchUrls signals
 * that the URLs in use failed, moving from cached to live URLs or, after live ones, to a closed
 * failure. close marks the current URLs as good, records metrics when enabled and, for live URLs,
 * writes them to the cache. Once closed, fetchUrls, getUrl and close all throw
 * IllegalStateException.
 */
package client.backend.lookup;

import app.key.MksId;

import app.platform.log.Logger;

import d.a.a.a.c.tracking.EventTracker;

import client.backend.HttpResponseCode;

public class UrlRetriever {

    private final Logger logger = new Logger(this, "UrlRetriever");
    private final DirectoryServiceCache cache;
    private final DirectoryService appInfoProvider;
    private final MksId mksId;
    /**
     * Each state assigns its successor; transitions only move forward, unfetched to cached to live
     * to closed, with later steps skipped on close or failure.
     */
    private RetrieverState state;
    /**
     * Null until a cache or live lookup succeeds; overwritten when live URLs replace cached ones.
     */
    private UrlEntry urls;
    private final boolean metricsEnabled;

    UrlRetriever(final DirectoryServiceCache cache,
                  final DirectoryService appInfoProvider,
                  final MksId mksId, boolean metricsEnabled) {
        this.cache = cache;
        this.appInfoProvider = appInfoProvider;
        this.mksId = mksId;
        this.state = new UnfetchedState();
        this.metricsEnabled = metricsEnabled;
    }

    void close() {
        state.close();
    }

    void fetchUrls() throws UrlLookupException {
        state.fetch();
    }

    public String getUrl() {
        state.requireFetched();
        return urls.getPublicUrl();
    }

    private interface RetrieverState {
        void fetch() throws UrlLookupException;

        void requireFetched();

        void close();
    }

    private class UnfetchedState implements RetrieverState {

        @Override
        public void fetch() throws UrlLookupException {
            // The state moves before the cache read, so both the fallback call below and any later
            // fetchUrls go to the live lookup.
            state = new DirectoryFetchState();

            try {
                urls = cache.getEntry(mksId);
            } catch (final UrlLookupException e) {
                logger.debug("No URL entry in cache.");
                // On a cache miss the live lookup runs immediately within the same fetchUrls call.
                state.fetch();
            }
        }

        @Override
        public void requireFetched() {
            throw new IllegalStateException("No URLs have been fetched.");
        }

        @Override
        public void close() {
            throw new IllegalStateException("Trying to close before URLs are fetched.");
        }
    }

    private class DirectoryFetchState implements RetrieverState {

        @Override
        public void fetch() throws UrlLookupException {
            if (metricsEnabled) {
                // Reached both on a cache miss, where urls is still null, and when cached URLs
                // failed in use, where their public URL is reported.
                EventTracker.trackDirectoryCacheLookupFailure(mksId, urls == null ? null : urls.getPublicUrl());
            }
            try {
                urls = appInfoProvider.getEntry(mksId);
                state = new DsUrlState();
            } catch (final UrlLookupException e) {
                if (metricsEnabled) {
                    EventTracker.trackDirectoryLiveLookupFailure(mksId, null);
                }
                // On a live failure the retriever closes and the exception is rethrown to the
                // fetchUrls caller.
                state = new ClosedState();
                throw e;
            }
        }

        @Override
        public void requireFetched() {
            // URLs from the cache are available.
        }

        @Override
        public void close() {
            // Confirms the cached URLs worked; nothing is written back since they came from the
            // cache.
            if (metricsEnabled) {
                EventTracker.trackDirectoryCacheLookupSuccess(mksId, urls.getPublicUrl());
            }
            state = new ClosedState();
        }
    }

    private class DsUrlState implements RetrieverState {

        @Override
        public void fetch() throws UrlLookupException {
            if (metricsEnabled) {
                // Live URLs failed in use and no further source remains, so the retriever closes
                // and fails with UNKNOWN.
                EventTracker.trackDirectoryLiveLookupFailure(mksId, urls.getPublicUrl());
            }
            state = new ClosedState();
            throw new UrlLookupException("Could not use DS URL.", HttpResponseCode.UNKNOWN);
        }

        @Override
        public void requireFetched() {
            // State not yet closed.
        }

        @Override
        public void close() {
            if (metricsEnabled) {
                EventTracker.trackDirectoryLiveLookupSuccess(mksId, urls.getPublicUrl());
            }
            state = new ClosedState();
            // Only live URLs confirmed by close reach the cache, so the next retriever for this
            // MksId can take them from there.
            cache.putEntry(mksId, urls);
        }
    }

    /**
     * Terminal state; static because it uses no retriever fields.
     */
    private static class ClosedState implements RetrieverState {

        @Override
        public void fetch() {
            throw new IllegalStateException("Retriever is closed.");
        }

        @Override
        public void requireFetched() {
            throw new IllegalStateException("Retriever is closed.");
        }

        @Override
        public void close() {
            throw new IllegalStateException("Retriever is already closed.");
        }
    }
}
