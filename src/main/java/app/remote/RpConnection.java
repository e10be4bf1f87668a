package app.remote;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;

import client.backend.AppVersionProvider;
import client.backend.BackendError;
import client.backend.HttpResponseCode;
import client.backend.UserAgentInterceptor;
import client.backend.lookup.UrlLookupService;
import client.backend.lookup.UrlRetriever;
import app.chain.ble.ResponseFrame;
import app.key.CliqIdentity;
import app.key.CliqKey;
import app.key.MksId;
import app.cache.notify.HandlerExecutor;
import app.function.Consumer;
import app.platform.log.Logger;

import com.google.gson.GsonBuilder;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Connection to the remote server for programming sessions.
 */
public class RpConnection {

  private final UrlLookupService urlResolver;
  /**
   * This holds the user agent from AppVersionProvider, not a server address. Every client passes
   * it to UserAgentInterceptor.
   */
  private final String serverUrl;
  private final AssetManager assets;
  private final Logger logger = new Logger(this, "RpConnection");
  /**
   * The map is keyed by handler thread id and base URL, as built in getOrCreateClient.
   */
  private final Map<String, RemoteApi> clientsByKey = new ConcurrentHashMap<>();
  /**
   * This is written by every request path and names the URL of the most recently started request.
   * It is null until the first request.
   */
  private String currentUrl;

  /**
   * Creates a new instance.
   *
   * @param context Android context.
   */
  protected RpConnection(Context context) {
    this.urlResolver = UrlLookupService.getInstance(context);
    this.serverUrl = new AppVersionProvider(context).getUserAgent();
    this.assets = context.getAssets();
  }

  /**
   * This adapts plain consumers for the fixed-URL entry points, which skip lookup and retry. A
   * failure is reported as OVERRIDE_URL_FAILED, with the server's code kept as the secondary code
   * and the original exception added as suppressed.
   */
  private static <R> UrlLookupService.LookupCallback<R, RpException> wrapCallbacks(
      final Consumer<R> successCallback, final Consumer<BackendError> failureCallback) {

    return new UrlLookupService.LookupCallback<R, RpException>() {
      @Override
      public void finish(R result) {
        successCallback.accept(result);
      }

      @Override
      public void fail(RpException t) {
        RpException ex2 = new RpException("Failed with override URL.", HttpResponseCode.OVERRIDE_URL_FAILED,
            t.getHttpResponseCode());
        ex2.addSuppressed(t);
        failureCallback.accept(new BackendError("Override URL failed", ex2));
      }
    };
  }


  /**
   * Two frames give "responses=<hex1>;<hex2>". An empty collection gives just "responses=".
   */
  static String joinResponses(Iterable<ResponseFrame> responseFrames) {
    StringBuilder sb = new StringBuilder("responses=");
    // minLength marks the end of the prefix, so ';' is placed only between frames and never
    // directly after "responses=".
    int minLength = sb.length();
    for (ResponseFrame responseFrame : responseFrames) {
      if (sb.length() > minLength) {
        sb.append(';');
      }
      sb.append(responseFrame.getBytes().toHexString());
    }
    return sb.toString();
  }

  private void startRemoteConversation(Handler handler, CliqKey cliqKey, String url,
      final UrlLookupService.LookupCallback<RpResponse, RpException> callback) {
    logger.info("Starting conversation with remote (async)");
    currentUrl = url;
    RemoteApi api = getOrCreateClient(url, handler);
    CliqIdentity cliqIdentity = cliqKey.getCliqIdentity();
    Call<RpResponse> call = api.getSession(
        cliqIdentity.getAaCode(),
        cliqIdentity.getMksName(),
        cliqIdentity.getFunctionCode(),
        cliqIdentity.getGr(),
        cliqIdentity.getUid(),
        100);
    // The outcome reaches the lookup callback through RpConnectionCallback, which maps it to
    // finish or fail.
    call.enqueue(new RpConnectionCallback(callback));
  }

  private void sendDataAsync(Handler handler, CliqKey cliqKey, String sessionId, Collection<ResponseFrame> data,
      String url, final UrlLookupService.LookupCallback<RpResponse, RpException> callback) {
    logger.info(String.format("Sending data to remote: %s (async)", data));
    currentUrl = url;

    RemoteApi client = getOrCreateClient(url, handler);
    CliqIdentity cliqIdentity = cliqKey.getCliqIdentity();
    Call<RpResponse> call = client.postResponses(cliqIdentity.getAaCode(), cliqIdentity.getMksName(),
        cliqIdentity.getFunctionCode(), cliqIdentity.getGr(), cliqIdentity.getUid(), sessionId, joinResponses(data));
    call.enqueue(new RpConnectionCallback(callback));
  }

  private void requestVersionsAsync(final Handler handler, String url,
      final UrlLookupService.LookupCallback<RpDiscovery, RpException> callback) {
    logger.info("Getting supported versions from remote (async)");
    currentUrl = url;
    RemoteApi client = getOrCreateClient(url, handler);
    Call<RpDiscovery> call = client.getVersion();
    call.enqueue(new RpDiscoveryCallback(callback));
  }

  private void applySecurity(OkHttpClient.Builder httpClient, CliqRemoteCertificateHandler cliqRemoteCertificateHandler) {
    cliqRemoteCertificateHandler.addTrustedCas(httpClient, assets);
  }

  // Clients are cached per handler thread and base URL.
  private RemoteApi getOrCreateClient(String baseUrl, Handler handler) {
    long threadId = handler.getLooper().getThread().getId();
    // For example, thread id 12 and base URL U give the key "12:U". Each thread therefore gets its
    // own client per URL.
    String clientKey = threadId + ":" + baseUrl;
    RemoteApi client = clientsByKey.get(clientKey);
    if (client == null) {
      client = createClient(baseUrl, handler);
      clientsByKey.put(clientKey, client);
    }
    return client;
  }

  /**
   * This throws NullPointerException at the first null element, before any request starts. An
   * empty collection passes.
   */
  private static <T> void validateNonNull(Iterable<T> toBeValidated) {

    for (T obj : toBeValidated) {
      Objects.requireNonNull(obj, "Validated object was null.");
    }
  }

  /**
   * Each client is bound to one handler and one base URL. Results are delivered through a
   * HandlerExecutor on that handler's thread.
   */
  RemoteApi createClient(String baseUrl, Handler handler) {
    HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
    logging.setLevel(HttpLoggingInterceptor.Level.BASIC);
    OkHttpClient.Builder httpClient = new OkHttpClient.Builder();
    final int timeout = 30;
    httpClient.connectTimeout(timeout, TimeUnit.SECONDS);
    httpClient.readTimeout(timeout, TimeUnit.SECONDS);
    httpClient.writeTimeout(timeout, TimeUnit.SECONDS);
    httpClient.connectionSpecs(Collections.singletonList(ConnectionSpec.MODERN_TLS));
    httpClient.addInterceptor(new UserAgentInterceptor(serverUrl));
    httpClient.addInterceptor(logging);
    // Certificate handling is applied before the client is built, so every client from this method
    // gets the same setup.
    applySecurity(httpClient, CliqRemoteCertificateHandler.getInstance());

    OkHttpClient client = httpClient.build();

    Retrofit.Builder retrofit = new Retrofit.Builder();
    retrofit.client(client);
    // Retrofit requires the base URL to end in '/', so one is always appended. A URL that already
    // ends in '/' gets a second one.
    retrofit.baseUrl(baseUrl + '/');
    retrofit.callbackExecutor(new HandlerExecutor(handler));
    // This factory is registered before the JSON converter. RpResponse bodies therefore go through
    // the US-ASCII text converter, while RpDiscovery falls through to JSON with its own
    // deserializer.
    retrofit.addConverterFactory(new RpConverterFactory());
    GsonBuilder gsonBuilder = new GsonBuilder();
    gsonBuilder.registerTypeAdapter(RpDiscovery.class, new RpDiscoveryDeserializer());
    retrofit.addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()));
    return retrofit.build().create(RemoteApi.class);
  }

  /**
   * Continues a remote session. Will lookup the url and proceed if valid.
   *
   * @param handler The handler whose thread is used for the callbacks.
   * @param cliqKey The CliqKey which is connected to the current programming session.
   * @param sessionId The remote server's session id.
   * @param data The data which is sent to the remote.
   * @param successCallback The callback which is called on success.
   * @param failureCallback The callback which is called on error.
   */
  public void continueConversation(final Handler handler, final CliqKey cliqKey, final String sessionId,
      final Collection<ResponseFrame> data, final Consumer<RpResponse> successCallback,
      final Consumer<BackendError> failureCallback) {

    logger.debug(String.format(
        "continueProgramming(handler=[%s], key=[%s], sessionId=[%s], data=[%s], successCallback=[%s], "
            + "failureCallback=[%s])", handler, cliqKey, sessionId, data, successCallback, failureCallback));

    // Null frames are rejected here, on the caller's thread, before the URL lookup begins.
    validateNonNull(data);

    urlResolver.resolve(cliqKey.toMksId(),
        new UrlLookupService.LookupHandler<RpResponse, RpException>() {
          @Override
          public void lookup(final UrlRetriever retryHandler,
              final UrlLookupService.LookupCallback<RpResponse, RpException> callback) {
            // This runs on every lookup attempt, so after a retry currentUrl names the URL being
            // tried.
            currentUrl = retryHandler.getUrl();
            sendDataAsync(handler, cliqKey, sessionId, data, currentUrl, callback);
          }

          @Override
          public void onSuccess(RpResponse result) {
            successCallback.accept(result);
          }

          @Override
          public void onError(BackendError t) {
            failureCallback.accept(t);
          }
        }, false);
  }

  /**
   * Continues a remote session on a given url.
   *
   * @param handler The handler whose thread is used for the callbacks.
   * @param cliqKey The CliqKey which is connected to the current programming session.
   * @param sessionId The remote server's session id.
   * @param data The data which is sent to the remote.
   * @param url The url to be used.
   * @param successCallback The callback which is called on success.
   * @param failureCallback The callback which is called on error.
   */
  public void continueConversationWithUrl(final Handler handler, final CliqKey cliqKey, final String sessionId,
      final Collection<ResponseFrame> data, final String url, final Consumer<RpResponse> successCallback,
      final Consumer<BackendError> failureCallback) {

    logger.debug(String.format(
        "continueProgramming(handler=[%s], key=[%s], sessionId=[%s], data=[%s], url=[%s], "
            + "successCallback=[%s], failureCallback=[%s])",
        handler, cliqKey, sessionId, data, url, successCallback, failureCallback));

    validateNonNull(data);

    // This skips URL lookup and retry, so a failure reaches failureCallback once, wrapped as
    // OVERRIDE_URL_FAILED.
    sendDataAsync(handler, cliqKey, sessionId, data, url, wrapCallbacks(successCallback, failureCallback));
  }

  /**
   * Performs a lookup for the MksId to get matching urls and retrieve supported versions from remote server.
   *
   * @param handler The handler whose thread is used for the callbacks.
   * @param mksId The MksId to look up.
   * @param successCallback The callback which is called on success.
   * @param failureCallback The callback which is called on error.
   */
  public void getSupportedVersions(final Handler handler, final MksId mksId,
      final Consumer<RpDiscovery> successCallback, final Consumer<BackendError> failureCallback) {

    logger.debug(String.format("getSupportedVersions(handler=[%s], mksId=[%s], successCallback=[%s], "
        + "failureCallback=[%s])", handler, mksId, successCallback, failureCallback));

    urlResolver.resolve(mksId,
        new UrlLookupService.LookupHandler<RpDiscovery, RpException>() {
          @Override
          public void lookup(final UrlRetriever retryHandler,
              final UrlLookupService.LookupCallback<RpDiscovery, RpException> callback) {
            currentUrl = retryHandler.getUrl();
            requestVersionsAsync(handler, currentUrl, callback);
          }

          @Override
          public void onSuccess(RpDiscovery result) {
            successCallback.accept(result);
          }

          @Override
          public void onError(BackendError t) {
            failureCallback.accept(t);
          }
        }, false);

  }

  /**
   * Retrieves supported versions from remote server for a given url.
   *
   * @param handler The handler whose thread is used for the callbacks.
   * @param url The url to be used.
   * @param successCallback The callback which is called on success.
   * @param failureCallback The callback which is called on error.
   */
  public void getSupportedVersionsForUrl(Handler handler, String url, Consumer<RpDiscovery> successCallback,
      Consumer<BackendError> failureCallback) {

    logger.debug(String.format("getSupportedVersions(handler=[%s], url=[%s], successCallback=[%s], "
        + "failureCallback=[%s])", handler, url, successCallback, failureCallback));

    currentUrl = url;
    requestVersionsAsync(handler, url, wrapCallbacks(successCallback, failureCallback));
  }

  /**
   * @return The current Url string.
   */
  public String getCurrentUrl() {
    // This can be null before any request. It reflects the latest request started from any thread.
    return currentUrl;
  }

  /**
   * Start a programming session by performing a lookup for the mksId and starting the actual programming session.
   *
   * @param handler The handler whose thread is used for the callbacks.
   * @param key A {@link CliqKey} to use.
   * @param successCallback The callback which is called on success.
   * @param failureCallback The callback which is called on error.
   */
  public void startProgramming(final Handler handler, final CliqKey key,
      final Consumer<RpResponse> successCallback, final Consumer<BackendError> failureCallback) {

    logger.debug(String.format("startProgramming(handler=[%s], key=[%s], successCallback=[%s], failureCallback=[%s])",
        handler, key, successCallback, failureCallback));

    urlResolver.resolve(
        key.toMksId(),
        new UrlLookupService.LookupHandler<RpResponse, RpException>() {
          @Override
          public void lookup(final UrlRetriever retryHandler,
              final UrlLookupService.LookupCallback<RpResponse, RpException> callback) {
            currentUrl = retryHandler.getUrl();
            // Unlike the other lookup paths, this one passes true to resolve.
            startRemoteConversation(handler, key, currentUrl, callback);
          }

          @Override
          public void onSuccess(RpResponse result) {
            successCallback.accept(result);
          }

          @Override
          public void onError(BackendError t) {
            failureCallback.accept(t);
          }
        }, true);
  }

  /**
   * Starts a programming session on a given url.
   *
   * @param handler The handler whose thread is used for the callbacks.
   * @param key A {@link CliqKey} to use.
   * @param url A url of a remote server.
   * @param successCallback The callback which is called on success.
   * @param failureCallback The callback which is called on error.
   */
  public void startProgrammingWithUrl(final Handler handler, final CliqKey key, final String url,
      final Consumer<RpResponse> successCallback, final Consumer<BackendError> failureCallback) {

    logger.debug(String.format("startProgramming(handler=[%s], key=[%s], url=[%s], successCallback=[%s], "
        + "failureCallback=[%s])", handler, key, url, successCallback, failureCallback));

    currentUrl = url;
    // The caller's URL is used as given, with no lookup or retry on failure.
    startRemoteConversation(handler, key, currentUrl, wrapCallbacks(successCallback, failureCallback));
  }
}
