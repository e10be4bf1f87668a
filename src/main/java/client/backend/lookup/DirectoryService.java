/*
 * Looks up the server URL entry for an MksId through a blocking Retrofit call to the directory
 * service. One Retrofit builder holds the HTTP client, logging, user agent and converters. Each
 * API instance is made from that builder by setting a base URL, so updateServerUrl can point later
 * lookups elsewhere without rebuilding the client. getEntry blocks the calling thread and turns
 * non-success responses, empty bodies and I/O errors into UrlLookupException.
 */
package client.backend.lookup;

import android.content.Context;

import client.backend.AppVersionProvider;
import client.backend.HttpResponseCode;
import client.backend.StringConverterFactory;
import client.backend.UserAgentInterceptor;
import app.key.MksId;
import app.platform.log.Logger;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.IOException;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Fetches the remote server info from the directory service.
 */
class DirectoryService {

  private final Logger logger = new Logger(this, "DirectoryServiceLiveUrl");
  private final Retrofit.Builder retrofitBuilder;
  /**
   * Replaced by updateServerUrl; getEntry reads it once per call.
   */
  private DirectoryApi api;

  DirectoryService(Context context) {
    // The starting base URL is taken from the shared DirectoryServiceUrlHolder at construction
    // time.
    this(createRetrofitBuilder(new AppVersionProvider(context).getUserAgent()),
        DirectoryServiceUrlHolder.getInstance().getUrl());
  }

  private DirectoryService(Retrofit.Builder retrofitBuilder, String url) {
    this.retrofitBuilder = retrofitBuilder;
    this.api = createApi(url);
  }

  private DirectoryApi createApi(String baseUrl) {
    // This changes the shared builder itself, so the builder always carries the most recently set
    // URL; only the returned api is used afterward.
    retrofitBuilder.baseUrl(baseUrl);
    return retrofitBuilder
        .build()
        .create(DirectoryApi.class);
  }

  private static Retrofit.Builder createRetrofitBuilder(String userAgent) {
    HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
    logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

    OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
    // Connect, read and write each get their own 30-second limit, so a single lookup can take
    // longer than 30 seconds in total.
    final int timeout = 30;
    httpClient.connectTimeout(timeout, TimeUnit.SECONDS);
    httpClient.readTimeout(timeout, TimeUnit.SECONDS);
    httpClient.writeTimeout(timeout, TimeUnit.SECONDS);
    // Only the MODERN_TLS spec is allowed, so OkHttp refuses plain-HTTP base URLs.
    httpClient.connectionSpecs(Collections.singletonList(ConnectionSpec.MODERN_TLS));
    httpClient.addInterceptor(logging);
    httpClient.addInterceptor(new UserAgentInterceptor(userAgent));
    GsonBuilder builder = new GsonBuilder();
    // This naming policy applies only to fields without @SerializedName; every UrlEntry field has
    // an explicit name, so the policy does not change how UrlEntry is mapped.
    builder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
    Gson gson = builder.create();

    Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
    retrofitBuilder.client(httpClient.build());
    // Retrofit tries converter factories in the order they are added, so StringConverterFactory
    // gets the first chance at each type before Gson.
    retrofitBuilder.addConverterFactory(new StringConverterFactory());
    retrofitBuilder.addConverterFactory(GsonConverterFactory.create(gson));
    return retrofitBuilder;
  }

  /**
   * @param mksId The MKS Id used as part of the URL lookup to fetch the entry.
   * @return The entry retrieved via the URL lookup for the given {@link MksId}.
   * @throws UrlLookupException if the request failed or the server did not return a successful entry.
   */
  public UrlEntry getEntry(MksId mksId) throws UrlLookupException {
    logger.debug(String.format("getEntry(mksId=[%s])", mksId));
    try {
      // execute runs the request on the calling thread and blocks until it finishes or a timeout
      // ends it.
      Response<UrlEntry> response = api
          .fetchEntry(mksId.getAaCode(), mksId.getMksName())
          .execute();
      UrlEntry entry2 = response.body();
      // A successful status with an empty body also counts as a failure, with the code mapped from
      // the HTTP status.
      if (!response.isSuccessful() || entry2 == null) {
        throw new UrlLookupException(response.message(), HttpResponseCode.fromResponse(response.code()));
      }
      return entry2;

    } catch (IOException e) {
      logger.error(e.getMessage(), e);
      // Network and timeout errors arrive as IOException; they are logged and rethrown with the
      // MksId in the message and a code derived from the exception.
      throw new UrlLookupException(String.format(Locale.ROOT, "Server entry for %s could not be retrieved.", mksId), e,
          HttpResponseCode.fromThrowable(e));
    }
  }

  /**
   * Any getEntry call that has already read the old api finishes against the old URL.
   */
  void updateServerUrl(String url) {
    // A new api is built from the shared builder, so the HTTP client and converters are reused.
    api = createApi(url);
  }
}
