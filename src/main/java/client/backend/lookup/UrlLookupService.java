/*
 * Entry point for resolving the backend URLs of an MksId before a request. resolve creates a
 * UrlRetriever over the shared DirectoryServiceCache and DirectoryService, fetches URLs from the
 * cache or the live directory, and then hands the retriever to the caller's LookupHandler together
 * with a ResolverCallback. The single instance also listens for directory URL changes, then points
 * DirectoryService at the new URL and empties the cache.
 */
package client.backend.lookup;

import android.content.Context;

import app.key.MksId;

import app.platform.log.Logger;

import client.backend.BackendError;
import client.backend.RestException;

public class UrlLookupService {

    private final Logger logger = new Logger(this, "UrlLookupService");
    private static volatile UrlLookupService instance;
    private final DirectoryServiceCache cache;
    private final DirectoryService appInfoProvider;

    private UrlLookupService(final Context context) {
        this(new DirectoryServiceCache(), new DirectoryService(context), DirectoryServiceUrlHolder.getInstance());
    }

    private UrlLookupService(final DirectoryServiceCache cache,
                              final DirectoryService appInfoProvider,
                              final DirectoryServiceUrlHolder urlHolder) {
        this.cache = cache;
        this.appInfoProvider = appInfoProvider;
        // Registering in the constructor means every URL change after creation reaches this
        // instance; the holder offers no way to remove it.
        urlHolder.addListener(this::onDirectoryServiceUrlUpdated);
    }

    private UrlRetriever createRetriever(final MksId mksId, boolean metricsEnabled) {
        return new UrlRetriever(cache, appInfoProvider, mksId, metricsEnabled);
    }

    private void onDirectoryServiceUrlUpdated(final String url) {
        logger.info(String.format("onDirectoryServiceUrlUpdated(url=[%s])", url));

        appInfoProvider.updateServerUrl(url);
        // The cache is cleared after the client switches, so the next lookups miss and go to the
        // new directory.
        cache.clear();
    }

    /**
     * Only the first call's context is used, to build the DirectoryService; later calls return the
     * same instance whatever context they pass.
     */
    public static UrlLookupService getInstance(final Context context) {
        UrlLookupService lookupService = instance;
        if (null == lookupService) {
            synchronized (UrlLookupService.class) {
                lookupService = instance;
                if (null == lookupService) {
                    instance = lookupService = new UrlLookupService(context);
                }
            }
        }
        return lookupService;
    }

    /**
     * Each call gets a fresh retriever. If both the cache and the live directory fail, the handler
     * receives onError and lookup is never called.
     */
    public <R, E extends RestException> void resolve(final MksId mksId, final LookupHandler<R, E> lookupHandler, final boolean metricsEnabled) {
        final UrlRetriever retriever = createRetriever(mksId, metricsEnabled);
        try {
            // Throws UrlLookupException when neither the cache nor the live directory yields an
            // entry.
            retriever.fetchUrls();
            // Built only after a successful fetch, pairing this retriever with the handler.
            final ResolverCallback<R, E> resolverCallback = new ResolverCallback<>(retriever, lookupHandler);
            lookupHandler.lookup(retriever, resolverCallback);
        } catch (UrlLookupException e) {
            // The BackendError takes endpoint URL_LOOKUP and the response code the failing lookup
            // set.
            lookupHandler.onError(new BackendError("URL lookup failed", e));
        }
    }

    /**
     * Lets the lookup code report its own request result of type R or a failure of type E.
     */
    public interface LookupCallback<R, E extends RestException> {
        void finish(final R result);

        void fail(final E ex);
    }

    /**
     * lookup runs the actual request with the fetched URLs. onSuccess and onError report the
     * outcome.
     */
    public interface LookupHandler<R, E extends RestException> {
        /**
         * Receives an already fetched retriever, so getUrl can be called at once.
         */
        void lookup(final UrlRetriever urlRetriever, final LookupCallback<R, E> serviceCallback);

        void onSuccess(final R result);

        void onError(final BackendError error);
    }
}
