package client.backend.lookup;

import android.content.Context;

import client.backend.AppVersionProvider;
import client.backend.HttpResponseCode;
import client.backend.StringConverterFactory;
import client.backend.UserAgentInterceptor;
import app.key.MksId;
import app.platform.log.Logger2;

import g.d0;
import g.m;
import g.m0.a;

import j.t;
import j.u;

import java.io.IOException;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

/**
 * Fetches the remote server info from the directory service.
 */
class DirectoryService {

  private final Logger2 logger = new Logger2(this, "DirectoryServiceLiveUrl");
  /**
   * The builder is kept so that updateServerUrl can rebuild the API for a new base URL with the
   * same client and converters.
   */
  private final u.b_2 retrofitBuilder;
  private DirectoryApi api;

  DirectoryService(Context context) {
    this(createRetrofitBuilder(new AppVersionProvider(context).getUserAgent()),
        DirectoryServiceUrlHolder.getInstance().getUrl());
  }

  private DirectoryService(u.b_2 retrofitBuilder, String url) {
    this.retrofitBuilder = retrofitBuilder;
    this.api = createApi(url);
  }

  private DirectoryApi createApi(String baseUrl) {
    // This sets the base URL on the shared builder, so every later build uses it until the next
    // call changes it.
    retrofitBuilder.b(baseUrl);
    return retrofitBuilder
        .d()
        .b(DirectoryApi.class);
  }

  private static u.b_2 createRetrofitBuilder(String userAgent) {
    a logging = new a();
    logging.b(a.a_2.BASIC);

    d0.a httpClient = new d0.a();
    // One 30-second value is passed to all three calls below.
    final int timeout = 30;
    httpClient.d(timeout, TimeUnit.SECONDS);
    httpClient.K(timeout, TimeUnit.SECONDS);
    httpClient.M(timeout, TimeUnit.SECONDS);
    httpClient.e(Collections.singletonList(m.h));
    httpClient.a(logging);
    httpClient.a(new UserAgentInterceptor(userAgent));
    d.b.d.g_2 builder = new d.b.d.g_2();
    // Field names are mapped to lower_case_with_underscores, so a field named primaryUrl would be
    // read from "primary_url" unless it names its own key.
    builder.d(d.b.d.d_2.LOWER_CASE_WITH_UNDERSCORES);
    d.b.d.f_2 gson = builder.b();

    u.b_2 retrofitBuilder = new u.b_2();
    retrofitBuilder.g(httpClient.b());
    // The string converter is registered before the JSON converter, so it is offered each type
    // first.
    retrofitBuilder.a(new StringConverterFactory());
    retrofitBuilder.a(j.z.a.a.f(gson));
    return retrofitBuilder;
  }

  /**
   * @param mksId The MKS Id used as part of the URL lookup to fetch the entry.
   * @return The entry retrieved via the URL lookup for the given {@link MksId}.
   * @throws UrlLookupException if the request failed or the server did not return a successful entry.
   */
  public UrlEntry2 getEntry2(MksId mksId) throws UrlLookupException {
    // The request runs on the calling thread and returns only when the response arrives.
    logger.debug(String.format("getEntry(mksId=[%s])", mksId));
    try {
      t<UrlEntry2> response = api
          .fetchEntry(mksId.getAaCode(), mksId.getMksName())
          .j();
      UrlEntry2 entry2 = response.a();
      // A success status with an empty body is still treated as a failure, so this method never
      // returns null.
      if (!response.d() || entry2 == null) {
        throw new UrlLookupException(response.e(), HttpResponseCode.fromResponse(response.b()));
      }
      return entry2;

    } catch (IOException e) {
      logger.error(e.getMessage(), e);
      // Locale.ROOT keeps the message text independent of the device locale.
      throw new UrlLookupException(String.format(Locale.ROOT, "Server entry for %s could not be retrieved.", mksId), e,
          HttpResponseCode.fromThrowable(e));
    }
  }

  /**
   * Any getEntry2 call that has already read the old api finishes against the old URL.
   */
  void updateServerUrl(String url) {
    api = createApi(url);
  }
}
