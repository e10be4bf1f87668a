/*
 * Fetches the URL entry for an MksId from the directory service with Retrofit over OkHttp. The
 * service's base URL is read from DirectoryServiceUrlHolder on each call. A single
 * Retrofit.Builder is configured once, with timeouts, a modern-TLS-only connection spec and a
 * snake_case Gson converter. It is then given that base URL and built into a new REST interface
 * for every request. A non-success response and an IOException both surface as UrlLookupException
 * carrying an HttpResponseCode.
 */
package com.assaabloy.stg.cliq.go.android.backend.urllookup.directoryservice;

import com.assaabloy.stg.cliq.go.android.backend.urllookup.UrlEntry;
import com.assaabloy.stg.cliq.go.android.backend.urllookup.UrlLookup;
import com.assaabloy.stg.cliq.go.android.domain.log.Logger;

import app.key.MksId;
import client.backend.HttpResponseCode;
import client.backend.lookup.DirectoryServiceUrlHolder;
import client.backend.lookup.UrlLookupException;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.IOException;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class DirectoryServiceLiveUrlLookup implements UrlLookup {
    public static final String TAG = "DirectoryServiceLiveUrl";
    /**
     * Applied separately to connect, read and write, so each phase may take up to 30 seconds.
     */
    private static final int TIMEOUT_IN_SECONDS = 30;

    private final Logger logger = new Logger(this, TAG);

    private final DirectoryServiceUrlHolder directoryServiceConfig;
    private final Retrofit.Builder retrofitBuilder;

    public DirectoryServiceLiveUrlLookup() {
        this(getNewRetrofitBuilder(), DirectoryServiceUrlHolder.getInstance());
    }

    private DirectoryServiceLiveUrlLookup(Retrofit.Builder builder,
                                          DirectoryServiceUrlHolder directoryServiceUrlHolder) {
        this.retrofitBuilder = builder;
        this.directoryServiceConfig = directoryServiceUrlHolder;
    }

    private static Retrofit.Builder getNewRetrofitBuilder() {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        httpClientBuilder.connectTimeout(TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
        httpClientBuilder.readTimeout(TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
        httpClientBuilder.writeTimeout(TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
        // Only the MODERN_TLS spec is allowed, so the client does not fall back to cleartext or
        // older TLS configurations.
        httpClientBuilder.connectionSpecs(Collections.singletonList(ConnectionSpec.MODERN_TLS));

        // Set properties used in the JSON format:
        GsonBuilder gsonBuilder = new GsonBuilder();
        // A Java field named remoteUrl is matched to a JSON key named remote_url.
        gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        Gson gson = gsonBuilder.create();

        // Initialize the retrofit builder:
        Retrofit.Builder builder = new Retrofit.Builder();
        builder.client(httpClientBuilder.build());
        builder.addConverterFactory(GsonConverterFactory.create(gson));
        return builder;
    }

    @Override
    public UrlEntry getEntry(MksId mksId) throws UrlLookupException {
        logger.debug(String.format("getEntry(mksId=[%s])", mksId));
        try {
            // The call runs synchronously with execute, blocking the calling thread for up to the
            // timeouts above.
            Response<UrlEntry> response
                    = getNewRestInterface(directoryServiceConfig.getUrl())
                    .getEntry(mksId.getAaCode(), mksId.getMksName().getName())
                    .execute();
            // Success means an HTTP status in the 200–299 range, and the body is the parsed
            // UrlEntry.
            if (response.isSuccessful()) {
                return response.body();
            } else {
                // The HTTP status is mapped to an HttpResponseCode so callers can classify the
                // failure.
                throw new UrlLookupException(response.message(),
                        HttpResponseCode.fromResponseCode(response.code()));
            }
        } catch (IOException exception) {
            // Network errors and timeouts arrive here and are classified by fromException.
            logger.warning(exception.getMessage(), exception);
            throw new UrlLookupException(
                    String.format(Locale.ROOT, "Server entry for %s could not be retrieved.", mksId),
                    exception, HttpResponseCode.fromException(exception));
        }
    }

    /**
     * Sets the base URL on the shared builder before each build, so the REST interface always uses
     * the holder's current URL; subclasses can override it to supply another interface.
     */
    protected DirectoryServiceRestInterface getNewRestInterface(String baseUrl) {
        return retrofitBuilder
                .baseUrl(baseUrl)
                .build()
                .create(DirectoryServiceRestInterface.class);
    }
}
