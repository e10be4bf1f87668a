/*
 * Process-wide entry point that builds a UrlRetriever over the override, cached and live
 * directory-service lookups for an MksId and runs caller code with the URLs it fetches. The
 * synchronous paths fetch, run the execution and, on any RestException other than a common key
 * error, fetch again and retry recursively. The async path follows the same rules through
 * UrlExecutionResultNotifier. The service also reads and clears the cache and manages overrides.
 * getInstance creates the singleton lazily, and the test helpers can replace or reset it.
 */
package com.assaabloy.stg.cliq.go.android.backend.urllookup;

import com.assaabloy.stg.cliq.go.android.backend.urllookup.directoryservice.DirectoryServiceLiveUrlLookup;
import com.assaabloy.stg.cliq.go.android.domain.log.Logger;

import client.backend.HttpResponseCode;
import client.backend.RestException;
import client.backend.lookup.UrlLookupException;
import app.key.MksId;

import org.apache.commons.lang3.Validate;

import java.util.Map;

import lombok.SneakyThrows;

public class UrlLookupService {
    public static final String TAG = "UrlLookupService";

    /**
     * Created on first getInstance call; the test helpers overwrite it directly.
     */
    private static UrlLookupService instance;

    private final Logger logger = new Logger(this, TAG);
    private final OverrideUrlLookup overrideUrlLookup;
    private final DirectoryServiceCacheUrlLookup directoryServiceCacheUrlLookup;
    private final DirectoryServiceLiveUrlLookup directoryServiceLiveUrlLookup;

    private UrlLookupService() {
        this(
                new OverrideUrlLookup(),
                new DirectoryServiceCacheUrlLookup(),
                new DirectoryServiceLiveUrlLookup()
        );
    }

    private UrlLookupService(
            OverrideUrlLookup overrideUrlLookup,
            DirectoryServiceCacheUrlLookup directoryServiceCacheUrlLookup,
            DirectoryServiceLiveUrlLookup directoryServiceLiveUrlLookup
    ) {
        this.overrideUrlLookup = overrideUrlLookup;
        this.directoryServiceCacheUrlLookup = directoryServiceCacheUrlLookup;
        this.directoryServiceLiveUrlLookup = directoryServiceLiveUrlLookup;
    }

    /**
     * A new retriever per call, so no retriever is shared between executions.
     */
    private UrlRetriever createUrlRetriever(MksId mksId) {
        return new UrlRetriever(overrideUrlLookup, directoryServiceCacheUrlLookup, directoryServiceLiveUrlLookup, mksId);
    }

    public static synchronized UrlLookupService getInstance() {
        if (instance == null) {
            instance = new UrlLookupService();
        }
        return instance;
    }

    // Retries with the next URLs, unless the failure is a common key error
    @SneakyThrows
    private static <R, E extends RestException> R retrieveUrlsAndExecute(UrlRetriever urlRetriever, BaseUrlExecution<R, E> execution) throws UrlLookupException {
        urlRetriever.fetchUrls();
        try {
            R result = execution.executeWithUrls(urlRetriever);
            // The retriever is closed as successful only after the execution has returned a
            // result.
            urlRetriever.closeSuccessfully();
            return result;
        } catch (RestException reason) {
            // A common key error is not retried: the retriever is closed and the error rethrown.
            if (reason.getHttpResponseCode() == HttpResponseCode.COMMON_KEY_ERROR) {
                urlRetriever.closeSuccessfully();
                throw reason;
            }
            try {
                // Recursion reuses the same retriever, so each level calls fetchUrls again. Trace:
                // the attempt fails with error A, and the next fetch throws lookup error B; if B
                // is UNKNOWN, A is rethrown, otherwise B is thrown with A suppressed inside it.
                return retrieveUrlsAndExecute(urlRetriever, execution);
            } catch (UrlLookupException newReason) {
                if (newReason.getHttpResponseCode() == HttpResponseCode.UNKNOWN) {
                    throw reason;
                } else {
                    newReason.addSuppressed(reason);
                    throw newReason;
                }
            }
        }
    }

    @SneakyThrows
    private <R, E extends RestException> R retrieveUrlsAndExecute(MksId mksId, BaseUrlExecution<R, E> execution) {
        return retrieveUrlsAndExecute(createUrlRetriever(mksId), execution);
    }

    public void clearCache() {
        logger.info("clearCache()");
        directoryServiceCacheUrlLookup.clearAll();
    }

    @SneakyThrows
    public UrlEntry getDirectoryServiceCache(MksId mksId) {
        logger.debug(String.format("getCache(mksId=[%s])", mksId));
        return directoryServiceCacheUrlLookup.getEntry(mksId);
    }

    public Map<MksId, UrlEntry> getOverrides() {
        logger.debug("getOverrides()");
        return overrideUrlLookup.getAll();
    }

    public void putOverride(MksId mksId, UrlEntry urlEntry) {
        logger.info(String.format("putOverride(mksId=[%s], urlEntry=[%s])", mksId, urlEntry));
        // Validate.notNull throws NullPointerException before anything is written.
        Validate.notNull(mksId);
        Validate.notNull(urlEntry);
        overrideUrlLookup.putEntry(mksId, urlEntry);
    }

    public void removeOverride(MksId mksId) {
        logger.info(String.format("removeOverride(mksId=[%s])", mksId));
        Validate.notNull(mksId);
        overrideUrlLookup.removeEntry(mksId);
    }

    /**
     * Only a failure of the first fetch goes straight to onFailure; later outcomes arrive through
     * the notifier.
     */
    public <R, E extends RestException> void retrieveUrlsAndExecute(MksId mksId, AsyncUrlExecution<R, E> execution) {
        UrlRetriever urlRetriever = createUrlRetriever(mksId);
        try {
            urlRetriever.fetchUrls();
            execution.executeWithUrls(urlRetriever, new UrlExecutionResultNotifier<>(urlRetriever, execution));
        } catch (UrlLookupException reason) {
            execution.onFailure(reason);
        }
    }

    /**
     * Both public synchronous variants share one retry path; they differ only in the interface the
     * caller implements.
     */
    public <R, E extends RestException> R retrieveUrlsAndExecuteNonNull(MksId mksId, NonNullUrlExecution<R, E> execution) {
        return retrieveUrlsAndExecute(mksId, execution);
    }

    public <R, E extends RestException> R retrieveUrlsAndExecuteNullable(MksId mksId, NullableUrlExecution<R, E> execution) {
        return retrieveUrlsAndExecute(mksId, execution);
    }

    /**
     * The public sub-interfaces redeclare executeWithUrls without throws E, so their
     * implementations cannot throw checked exceptions.
     */
    private interface BaseUrlExecution<R, E extends RestException> {
        R executeWithUrls(UrlRetriever urlRetriever) throws E;
    }

    public interface NullableUrlExecution<R, E extends RestException> extends BaseUrlExecution<R, E> {
        @Override
        R executeWithUrls(UrlRetriever urlRetriever);
    }

    public interface NonNullUrlExecution<R, E extends RestException> extends BaseUrlExecution<R, E> {
        @Override
        R executeWithUrls(UrlRetriever urlRetriever);
    }

    /**
     * The outcome reaches onSuccess or onFailure only when the execution calls fail or finish on
     * the notifier it was given.
     */
    public interface AsyncUrlExecution<R, E extends RestException> {
        void executeWithUrls(UrlRetriever urlRetriever, ResultNotifier<R, E> notifier);

        void onSuccess(R result);

        void onFailure(RestException reason);

        interface ResultNotifier<R, E extends RestException> {
            void fail(E reason);

            void finish(R result);
        }
    }

    /**
     * Test hooks to inject a service built from given lookups or to reset the singleton so that
     * getInstance builds a fresh one.
     */
    public final static class CallFromTestsOnly {
        private CallFromTestsOnly() {
        }

        public static void resetInstance() {
            instance = null;
        }

        static UrlLookupService newInstance(
                OverrideUrlLookup overrideUrlLookup,
                DirectoryServiceCacheUrlLookup directoryServiceCacheUrlLookup,
                DirectoryServiceLiveUrlLookup directoryServiceLiveUrlLookup
        ) {
            return new UrlLookupService(
                    overrideUrlLookup,
                    directoryServiceCacheUrlLookup,
                    directoryServiceLiveUrlLookup
            );
        }

        public static void setInstance(UrlLookupService instance) {
            UrlLookupService.instance = instance;
        }
    }
}
