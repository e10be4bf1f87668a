package com.assaabloy.stg.cliq.go.android.backend.remoteprogramming;

import android.content.res.AssetManager;

import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.backend.BackendException;
import com.assaabloy.stg.cliq.go.android.backend.RestCallback;
import com.assaabloy.stg.cliq.go.android.backend.urllookup.UrlLookupService;
import com.assaabloy.stg.cliq.go.android.backend.urllookup.UrlRetriever;
import com.assaabloy.stg.cliq.go.android.domain.CliqKey;
import app.key.MksId;
import app.key.MksName;
import client.backend.RestException;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Client for the remote-programming server. Each public operation first resolves server URLs for
 * an MKS id through UrlLookupService. In executeWithUrls it takes the remote URL, gets a cached or
 * new Retrofit interface for that URL, and enqueues one asynchronous call. The Retrofit callback
 * passes the outcome to the ResultNotifier, and the lookup service then calls this class's
 * onSuccess or onFailure. Those forward to the caller's RestCallback, with a RestException wrapped
 * in a BackendException. There are three operations: discovery of the server's version, starting a
 * key conversation, and sending a batch of responses in a session. All three share the per-URL
 * interface cache.
 */
public class RpConnection {
    public static final String TAG = "RpConnection";
    /**
     * Passed to startKeyConversation as the batch limit; 100 here.
     */
    private static final int MAX_COMMANDS_PER_BATCH = 100;
    /**
     * formatResponses puts this marker first and RESPONSE_DELIMITER between items.
     */
    private static final String RESPONSES_MARKER = "responses=";
    private static final char RESPONSE_DELIMITER = ';';
    private static final int TIMEOUT_IN_SECONDS = 30;

    private final Logger logger = new Logger(this, TAG);
    /**
     * Retrofit interfaces keyed by remote URL, so every call to the same server reuses one
     * configured client. A concurrent map is used because it can be read and written from several
     * threads.
     */
    private final Map<String, RpRestInterface> remoteProgrammingResources = new ConcurrentHashMap<>();
    private final UrlLookupService urlLookupService = UrlLookupService.getInstance();
    private final AssetManager assetManager;

    /**
     * Package-private. The AssetManager is kept for loading trusted CAs when a client is built.
     */
    RpConnection(final AssetManager assetManager) {
        this.assetManager = assetManager;
    }

    /**
     * Reads the assets from ContextProvider, so the application must have been set there first.
     */
    RpConnection() {
        this(ContextProvider.getAssets());
    }

    /**
     * For example, ["a","b"] becomes "responses=a;b", and an empty list becomes "responses=".
     */
    static String formatResponses(final Iterable<String> responses) {
        return RESPONSES_MARKER + StringUtils.join(responses, RESPONSE_DELIMITER);
    }

    /**
     * mksId must not be null. The check runs synchronously, before any lookup. The discovery call
     * uses only the remote URL. A REST failure reaches the caller as a BackendException whose
     * endpoint comes from the exception's subtype, which is REMOTE for RpRestException.
     */
    public void serviceDiscovery(final MksId mksId, final RestCallback<RpDiscoveryResponse, BackendException> callback) {
        logger.debug(String.format("serviceDiscovery(mksId=[%s], callback=[%s])", mksId, callback));
        Validate.notNull(mksId);
        urlLookupService.retrieveUrlsAndExecute(mksId, new UrlLookupService.AsyncUrlExecution<RpDiscoveryResponse, RpRestException>() {
            @Override
            public void executeWithUrls(final UrlRetriever urlRetriever, final ResultNotifier<RpDiscoveryResponse, RpRestException> resultNotifier) {
                final RpRestInterface rpDiscoveryRestInterface = getRpRestInterface(urlRetriever.getRemoteUrl());
                startServiceDiscovery(rpDiscoveryRestInterface, new RpDiscoveryConnectionRetrofitCallback(resultNotifier));
            }

            @Override
            public void onSuccess(final RpDiscoveryResponse result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(final RestException e) {
                callback.onFailure(new BackendException(e.getMessage(), e));
            }
        });
    }

    public void startSending(final CliqKey key, final RestCallback<RpResponse, BackendException> callback) {
        logger.debug(String.format("startSending(callback=[%s], key=[%s])", callback, key));
        Validate.notNull(key);
        // The MKS id comes from the key's AA code and the MKS name converted with toString and
        // MksName.of.
        final MksId mksId = new MksId(key.getAaCode(), MksName.of(key.getMksName().toString()));
        urlLookupService.retrieveUrlsAndExecute(mksId, new UrlLookupService.AsyncUrlExecution<RpResponse, RpRestException>() {
            @Override
            public void executeWithUrls(final UrlRetriever urlRetriever, final ResultNotifier<RpResponse, RpRestException> resultNotifier) {
                final RpRestInterface rpRestInterface = getRpRestInterface(urlRetriever.getRemoteUrl());
                // RpConnectionRetrofitCallback converts the HTTP outcome into finish or fail on
                // the notifier.
                startKeyConversation(rpRestInterface, key, new RpConnectionRetrofitCallback(resultNotifier));
            }

            @Override
            public void onSuccess(final RpResponse result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(final RestException e) {
                callback.onFailure(new BackendException(e.getMessage(), e));
            }
        });
    }

    private void startServiceDiscovery(final RpRestInterface rpDiscoveryRestInterface, final Callback<RpDiscoveryResponse> callback) {
        logger.info("Starting service discovery with remote (async)");
        final Call<RpDiscoveryResponse> call = rpDiscoveryRestInterface.version();
        call.enqueue(callback);
    }

    private void startKeyConversation(final RpRestInterface rpRestInterface, final CliqKey key, final Callback<RpResponse> callback) {
        logger.info("Starting conversation with remote (async)");
        final Call<RpResponse> call = rpRestInterface.startKeyConversation(
                key.getAaCode(), key.getMksName(), key.getFunctionCode(), key.getGr(), key.getUid(),
                MAX_COMMANDS_PER_BATCH);
        call.enqueue(callback);
    }

    public void send(final CliqKey key, final String sessionId, final Collection<String> data, final RestCallback<RpResponse, BackendException> callback) {
        logger.debug(String.format("send(key=[%s], sessionId=[%s], callback=[%s], data=[%s])", key, sessionId, callback, data));
        Validate.notNull(key);
        Validate.notNull(data);
        // Every element must be non-null. This is checked before any network work, so a bad
        // element throws in the caller's thread.
        validateNoNullElements(data);
        final MksId mksId = new MksId(key.getAaCode(), MksName.of(key.getMksName().toString()));
        // A copy is taken here, so changes to the caller's collection after send returns do not
        // change the data sent later in the asynchronous call.
        final List<String> dataCopy = new ArrayList<>(data);
        urlLookupService.retrieveUrlsAndExecute(mksId, new UrlLookupService.AsyncUrlExecution<RpResponse, RpRestException>() {
            @Override
            public void executeWithUrls(UrlRetriever urlRetriever, ResultNotifier<RpResponse, RpRestException> resultNotifier) {
                final RpRestInterface rpRestInterface = getRpRestInterface(urlRetriever.getRemoteUrl());
                converse(rpRestInterface, key, sessionId, dataCopy, new RpConnectionRetrofitCallback(resultNotifier));
            }

            @Override
            public void onSuccess(RpResponse result) {
                callback.onSuccess(result);
            }

            @Override
            public void onFailure(RestException e) {
                callback.onFailure(new BackendException(e.getMessage(), e));
            }
        });
    }

    private void converse(final RpRestInterface rpRestInterface, final CliqKey key, final String sessionId, final Iterable<String> data,
            final Callback<RpResponse> callback) {
        logger.info(String.format("Sending data to remote: %s (async)", data));
        // The data list goes to the server as one string built by formatResponses, together with
        // the key's identifiers and sessionId.
        final Call<RpResponse> call = rpRestInterface.converse(key.getAaCode(), key.getMksName(), key.getFunctionCode(), key.getGr(),
                key.getUid(), sessionId, formatResponses(data));
        call.enqueue(callback);
    }

    /**
     * The read and the put are separate steps. If two calls for a new URL overlap, both may build
     * an interface, and the later put replaces the earlier one.
     */
    private RpRestInterface getRpRestInterface(final String url) {
        RpRestInterface rpRestResource = remoteProgrammingResources.get(url);
        if (rpRestResource == null) {
            rpRestResource = createRpRestInterface(url);
            remoteProgrammingResources.put(url, rpRestResource);
        }
        return rpRestResource;
    }

    /**
     * Package-private. It builds an OkHttp client with 30-second connect, read and write timeouts,
     * MODERN_TLS as the only connection spec, BASIC request logging, and the CAs added by
     * RpSslCertificateHandler. A "/" is added to the base URL because Retrofit requires a base URL
     * ending in a slash. Retrofit asks converter factories in the order added, so
     * RpConverterFactory gets the first chance. Gson, with the custom adapter for
     * RpDiscoveryResponse, handles the rest.
     */
    RpRestInterface createRpRestInterface(final String url) {
        final HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        final OkHttpClient.Builder okBuilder = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT_IN_SECONDS, TimeUnit.SECONDS)
                .connectionSpecs(Collections.singletonList(ConnectionSpec.MODERN_TLS))
                .addInterceptor(logging);

        addTrustedCasToHttpClient(okBuilder, RpSslCertificateHandler.getInstance());

        final OkHttpClient okHttpClient = okBuilder.build();
        final Retrofit retrofit = new Retrofit.Builder()
                .client(okHttpClient)
                .baseUrl(url + "/")
                .addConverterFactory(new RpConverterFactory())
                .addConverterFactory(GsonConverterFactory.create(new GsonBuilder()
                        .registerTypeAdapter(RpDiscoveryResponse.class, new RpDiscoveryResponseTypeAdapter())
                        .create()))
                .build();

        return retrofit.create(RpRestInterface.class);
    }

    private void addTrustedCasToHttpClient(final OkHttpClient.Builder clientBuilder, final RpSslCertificateHandler certificateHandler) {
        certificateHandler.addTrustedCas(clientBuilder, assetManager);
    }

    /**
     * Throws at the first null element; the elements before it are only checked, never changed.
     */
    private static <T> void validateNoNullElements(final Iterable<T> data) {
        for (final T element : data) {
            Validate.notNull(element);
        }
    }

    /**
     * Exposes private constants to tests without widening their visibility.
     */
    static final class CallFromTestsOnly {
        static final int MAX_COMMANDS_PER_BATCH = RpConnection.MAX_COMMANDS_PER_BATCH;
        static final String RESPONSES_MARKER = RpConnection.RESPONSES_MARKER;
        static final char RESPONSE_DELIMITER = RpConnection.RESPONSE_DELIMITER;

        private CallFromTestsOnly() {
            super();
        }
    }
}
