/*
 * Resolves the URL entry for one MksId from up to three sources in turn: an override lookup, a
 * cached directory-service entry, then a live directory-service request. Progress is kept in a
 * small state machine whose states reassign the shared state and entry fields. Callers run
 * fetchUrls, read URLs through the getters, and then either call closeSuccessfully if those URLs
 * worked or call fetchUrls again if they did not. A second fetch after a cache hit queries the
 * live service; after an override or live result it throws and closes, and once closed every call
 * throws IllegalStateException.
 */
package com.assaabloy.stg.cliq.go.android.backend.urllookup;

import com.assaabloy.stg.cliq.go.android.backend.urllookup.directoryservice.DirectoryServiceLiveUrlLookup;
import com.assaabloy.stg.cliq.go.android.domain.log.Logger;

import app.key.MksId;
import client.backend.HttpResponseCode;
import client.backend.lookup.UrlLookupException;

public class UrlRetriever {
    public static final String TAG = "UrlRetriever";

    private final Logger logger = new Logger(this, TAG);

    private final OverrideUrlLookup overrideUrlLookup;
    private final DirectoryServiceLiveUrlLookup directoryServiceLiveUrlLookup;
    private final DirectoryServiceCacheUrlLookup directoryServiceCacheUrlLookup;

    private final MksId mksId;

    /**
     * Entry from whichever source last succeeded; the getters return its values only while a
     * Fetched state is current.
     */
    private UrlEntry entry;
    /**
     * Inner state classes are non-static, so their methods replace this field directly as they
     * move between steps.
     */
    private State state;

    UrlRetriever(OverrideUrlLookup overrideUrlLookup
            , DirectoryServiceCacheUrlLookup directoryServiceCacheUrlLookup
            , DirectoryServiceLiveUrlLookup directoryServiceLiveUrlLookup
            , MksId mksId) {
        this.overrideUrlLookup = overrideUrlLookup;
        this.directoryServiceCacheUrlLookup = directoryServiceCacheUrlLookup;
        this.directoryServiceLiveUrlLookup = directoryServiceLiveUrlLookup;
        this.mksId = mksId;

        // Starting here means getters and closeSuccessfully throw until a fetch has succeeded.
        this.state = new InitialState();
    }

    /**
     * Marks the fetched URLs as working and ends the lookup; from the live-fetched state it also
     * writes the entry to the cache.
     */
    void closeSuccessfully() {
        state.closeSuccessfully();
    }

    /**
     * May throw UrlLookupException after closing the retriever, when no source remains to try.
     */
    void fetchUrls() throws UrlLookupException {
        state.fetchUrls();
    }

    public String getCwmUrl() {
        // The state check comes first, so a read before any fetch or after close throws instead of
        // returning the entry.
        state.validateEntry();
        return entry.getCwmUrl();
    }

    public String getEnrollmentUrl() {
        state.validateEntry();
        return entry.getEnrollmentUrl();
    }

    public String getRemoteUrl() {
        state.validateEntry();
        return entry.getRemoteUrl();
    }

    /**
     * Each step decides what a fetch, a close and a URL read mean at that point in the chain.
     */
    private interface State {
        void fetchUrls() throws UrlLookupException;
        void closeSuccessfully();
        void validateEntry();
    }

    private class InitialState implements State {
        @Override
        public void fetchUrls() throws UrlLookupException {
            try {
                entry = overrideUrlLookup.getEntry(mksId);
                state = new FetchedFromOverrideState();
            } catch (UrlLookupException exception) {
                logger.verbose("No URL entry in override.", exception);
                state = new CouldNotFetchFromOverrideState();
                state.fetchUrls();
            }
        }

        @Override
        public void closeSuccessfully() {
            throw new IllegalStateException("Trying to close before URLs are fetched.");
        }
        @Override
        public void validateEntry() {
            throw new IllegalStateException("No URLs have been fetched.");
        }
    }

    private class CouldNotFetchFromOverrideState implements State {
        @Override
        public void fetchUrls() throws UrlLookupException {
            // The state changes before the cache read so that a cache miss, by calling
            // state.fetchUrls, goes straight to the live lookup, while a cache hit stays here with
            // the cached entry.
            state = new FetchedFromCacheState();
            try {
                entry = directoryServiceCacheUrlLookup.getEntry(mksId);
            } catch (UrlLookupException exception) {
                logger.debug("No URL entry in cache.", exception);
                state.fetchUrls();
            }
        }
        @Override
        public void closeSuccessfully() {
            throw new IllegalStateException("Trying to close before URLs are fetched.");
        }
        @Override
        public void validateEntry() {
            throw new IllegalStateException("No URLs have been fetched.");
        }
    }

    private class FetchedFromOverrideState implements State {
        @Override
        public void fetchUrls() throws UrlLookupException {
            try {
                // Only use DS URLs if overrideUrlLookup fails.
                throw new UrlLookupException("Could not use override URL.",
                        HttpResponseCode.OVERRIDE_URL_FAILED);
            } finally {
                // The finally block closes the retriever even as the exception propagates, so a
                // retry after override URLs ends the lookup.
                state = new ClosedState();
            }
        }
        @Override
        public void closeSuccessfully() {
            state = new ClosedState();
        }
        @Override
        public void validateEntry() {}
    }

    private class FetchedFromCacheState implements State {
        @Override
        public void fetchUrls() throws UrlLookupException {
            try {
                entry = directoryServiceLiveUrlLookup.getEntry(mksId);
                // Only a successful live lookup advances; on failure the retriever closes and the
                // caller gets the live service's exception.
                state = new FetchedFromServerState();
            } catch (UrlLookupException exception) {
                state = new ClosedState();
                throw exception;
            }
        }
        @Override
        public void closeSuccessfully() {
            state = new ClosedState();
        }
        @Override
        public void validateEntry() {}
    }

    private class FetchedFromServerState implements State {
        @Override
        public void fetchUrls() throws UrlLookupException {
            try {
                // Never use DS URLs again once used.
                throw new UrlLookupException("Could not use DS URL.", HttpResponseCode.UNKNOWN);
            } finally {
                // Closing in finally makes this retry terminal whatever happens to the exception.
                state = new ClosedState();
            }
        }
        @Override
        public void closeSuccessfully() {
            state = new ClosedState();
            // The only cache write in this class: an entry that came live and was confirmed
            // working is stored for the next retriever.
            directoryServiceCacheUrlLookup.putEntry(mksId, entry);
        }
        @Override
        public void validateEntry() {}
    }

    /**
     * Terminal state that uses no outer fields, so it can be static.
     */
    private static class ClosedState implements State {
        @Override
        public void fetchUrls() {
            throw new IllegalStateException("Retriever is closed.");
        }
        @Override
        public void closeSuccessfully() {
            throw new IllegalStateException("Retriever is already closed.");
        }
        @Override
        public void validateEntry() {
            throw new IllegalStateException("Retriever is closed.");
        }
    }
}
