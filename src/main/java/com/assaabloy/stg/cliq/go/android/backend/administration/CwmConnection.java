/*
 * Sends the app's administration requests (version check, systems, login and logout, keys,
 * cylinders, access log) to CWM as synchronous REST calls. Each public method logs, resolves an
 * MksId, and passes a lambda to UrlLookupService, which supplies a UrlRetriever; the private
 * helper then takes the CWM URL from it, gets a Retrofit for that base URL and turns any
 * non-success status or IOException into a CwmRestException. Retrofit instances are cached per
 * base URL and the cache is emptied whenever the certificate handler reports a change. The version
 * check and system list need setLatestMksId to have been called first; every other call except
 * login needs an initialized session.
 */
package com.assaabloy.stg.cliq.go.android.backend.administration;

import android.content.res.AssetManager;

import com.assaabloy.stg.cliq.go.android.backend.SessionTimeoutInterceptor;
import com.assaabloy.stg.cliq.go.android.backend.urllookup.UrlLookupService;
import com.assaabloy.stg.cliq.go.android.backend.urllookup.UrlRetriever;
import com.assaabloy.stg.cliq.go.android.domain.AccessLogEntryDto;
import com.assaabloy.stg.cliq.go.android.domain.AuthorizationSystemDto;
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto;
import com.assaabloy.stg.cliq.go.android.domain.KeyDto;
import com.assaabloy.stg.cliq.go.android.domain.ValidityTuple;
import com.assaabloy.stg.cliq.go.android.domain.log.Logger;
import com.assaabloy.stg.cliq.go.android.domain.session.SystemAndPasswordDto;
import com.assaabloy.stg.cliq.go.android.session.SessionInformationSingleton;

import client.backend.HttpResponseCode;
import app.key.CliqIdentity;
import app.key.MksId;
import app.key.MksName;
import app.platform.AppContext;

import com.google.gson.GsonBuilder;

import okhttp3.ConnectionSpec;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.security.Security;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.conscrypt.Conscrypt;

/*
 * Simple class for connecting to CWM.
 * Retrofit is used for REST connections.
 */
public class CwmConnection implements CwmSslCertificateHandler.Listener {

    /**
     * Used both as the logger tag and as the key this instance registers under with the
     * certificate handler.
     */
    public static final String TAG = "CwmConnection";
    /**
     * The default connection timeout value in seconds. This is the value used for
     * {@link OkHttpClient.Builder#connectTimeout(long, TimeUnit)}.
     */
    public static final int DEFAULT_CONNECTION_TIMEOUT_IN_SECONDS = 50;
    /**
     * The default socket timeout value in seconds. This is the value used for both
     * {@link OkHttpClient.Builder#readTimeout(long, TimeUnit)} and
     * {@link OkHttpClient.Builder#writeTimeout(long, TimeUnit)}.
     */
    private static final int DEFAULT_SOCKET_TIMEOUT_IN_SECONDS = 40;

    /**
     * Resolves the MKS ID to the CWM URL and runs each request lambda with the resulting
     * UrlRetriever.
     */
    private final UrlLookupService urlLookupService;
    /**
     * One Retrofit per base URL, built lazily by getRetrofit and cleared in onChange; a
     * ConcurrentHashMap so computeIfAbsent builds at most one per URL when threads race.
     */
    private final Map<String, Retrofit> retrofits = new ConcurrentHashMap<>();
    private final Logger logger = new Logger(this, TAG);
    private final AssetManager assetManager;
    private final CwmSslCertificateHandler cwmSslCertificateHandler;

    /**
     * MKS to contact before any session exists; null until setLatestMksId is called, and
     * requireLatestMksId rejects that case.
     */
    private MksId latestMksId;

    /**
     * Wires in the shared singletons and the app's assets; requireNonNull fails at construction
     * time rather than later inside createRetrofit if no assets are available.
     */
    CwmConnection() {
        this(
                CwmSslCertificateHandler.getInstance(),
                UrlLookupService.getInstance(),
                Objects.requireNonNull(AppContext.getAssets())
        );
    }

    private CwmConnection(
            CwmSslCertificateHandler cwmSslCertificateHandler,
            UrlLookupService urlLookupService,
            AssetManager assetManager) {

        this.cwmSslCertificateHandler = cwmSslCertificateHandler;
        this.urlLookupService = urlLookupService;
        this.assetManager = assetManager;
        // Registering lets the handler call onChange so cached clients, which hold the old trusted
        // CAs, are discarded.
        cwmSslCertificateHandler.registerListener(TAG, this);
    }

    /**
     * Performs version check against CWM.
     *
     * @return <code>true</code> if version is compatible, <code>false</code> if not
     * @throws CwmRestException if an error occurs.
     */
    public boolean checkVersionCompatibility() throws CwmRestException {

        logger.info("checkVersionCompatibility()");

        // Uses the MKS set through setLatestMksId rather than the session, so it works before
        // login; throws IllegalStateException, not CwmRestException, when none has been set.
        return urlLookupService.retrieveUrlsAndExecuteNonNull(
                requireLatestMksId(),
                urlRetriever -> checkVersion(urlRetriever)
        );
    }

    /**
     * Builds a fully configured client for one CWM base URL; called only through getRetrofit's
     * computeIfAbsent, so it runs once per URL until the cache is cleared.
     */
    Retrofit createRetrofit(String baseUrl) {
        // Security.addProvider returns -1 and changes nothing when a provider of the same name is
        // already installed, so repeated builds do not stack providers.
        Security.addProvider(Conscrypt.newProvider());

        // Session cookies are handled by the CookieManager; only cookies from the original server are accepted.
        CookieManager cookieManager = new CookieManager();
        // Each Retrofit gets its own CookieManager, so session cookies are kept per base URL and
        // are lost when onChange clears the cache.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);

        HttpLoggingInterceptor logging = new HttpLoggingInterceptor();
        logging.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient.Builder okClientBuilder = new OkHttpClient.Builder();
        // Only the restricted TLS spec is allowed and no cleartext spec is listed, so a plain http
        // base URL cannot connect.
        okClientBuilder.connectionSpecs(Collections.singletonList(ConnectionSpec.RESTRICTED_TLS));
        okClientBuilder.connectTimeout(DEFAULT_CONNECTION_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
        okClientBuilder.readTimeout(DEFAULT_SOCKET_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
        okClientBuilder.writeTimeout(DEFAULT_SOCKET_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
        okClientBuilder.cookieJar(new JavaNetCookieJar(cookieManager));
        okClientBuilder.addInterceptor(logging);
        okClientBuilder.addInterceptor(SessionTimeoutInterceptor.INSTANCE);
        // Trusted CAs must be added to the builder before build() below; a client built earlier
        // would not trust them.
        cwmSslCertificateHandler.addTrustedCas(okClientBuilder, assetManager);

        Retrofit.Builder retrofitBuilder = new Retrofit.Builder();
        retrofitBuilder.client(okClientBuilder.build());
        retrofitBuilder.baseUrl(baseUrl + "/");

        GsonBuilder gsonBuilder = new GsonBuilder();
        // Custom adapters replace Gson's reflective handling for these three types in every
        // request and response body.
        gsonBuilder.registerTypeAdapter(KeyDto.class, new KeyDtoTypeAdapter());
        gsonBuilder.registerTypeAdapter(CliqIdentity.class, new CliqIdentityTypeAdapter());
        gsonBuilder.registerTypeAdapter(ValidityTuple.class, new ValidityTupleTypeAdapter());
        retrofitBuilder.addConverterFactory(GsonConverterFactory.create(gsonBuilder.create()));

        return retrofitBuilder.build();
    }

    /**
     * Retrieve the access log for the cylinder with the given ID.
     *
     * @param cylinderId the id of the cylinder to retrieve log for.
     * @return the access log for the cylinder.
     * @throws CwmRestException if an error occurs.
     */
    public List<AccessLogEntryDto> getAccessLog(String cylinderId) throws CwmRestException {

        logger.info(String.format("getAccessLog(cylinderId=[%s])", cylinderId));
        // Throws CwmRestException with UNAUTHORIZED before any network work if no session is
        // initialized.
        MksId mksId = getMksIdFromSession();
        // A null body is turned into an empty list by the helper, which is why the non-null
        // variant fits here.
        return urlLookupService.retrieveUrlsAndExecuteNonNull(
                mksId,
                urlRetriever -> getAccessLogFromServer(mksId, cylinderId, urlRetriever)
        );
    }

    /**
     * Retrieve the cylinder with the given ID.
     *
     * @return the requested cylinder.
     * @throws CwmRestException if an error occurs.
     */
    public CylinderDto getCylinder(String cylinderId) throws CwmRestException {

        logger.info(String.format("getCylinder(uuid=[%s])", cylinderId));
        MksId mksId = getMksIdFromSession();
        // Nullable variant because the helper returns response.body() as is, which can be null on
        // a successful response.
        return urlLookupService.retrieveUrlsAndExecuteNullable(
                mksId,
                urlRetriever -> getCylinderFromServer(mksId, cylinderId, urlRetriever)
        );
    }

    CylinderRestInterface getCylinderRestInterface(String baseUrl) {
        return getRetrofit(baseUrl).create(CylinderRestInterface.class);
    }

    /**
     * Retrieve list of cylinders.
     *
     * @return list of cylinders.
     * @throws CwmRestException if an error occurs.
     */
    public List<CylinderDto> getCylinders() throws CwmRestException {

        logger.info("getCylinders()");
        MksId mksId = getMksIdFromSession();
        // An empty or null body gives an empty list, never null.
        return urlLookupService.retrieveUrlsAndExecuteNonNull(
                mksId,
                urlRetriever -> getCylindersFromServer(mksId, urlRetriever)
        );
    }

    /**
     * Retrieve the key with the given ID.
     *
     * @return the requested key.
     * @throws CwmRestException if an error occurs.
     */
    public KeyDto getKey(String keyId) throws CwmRestException {
        logger.info(String.format("getKey(uuid=[%s])", keyId));
        MksId mksId = getMksIdFromSession();
        return urlLookupService.retrieveUrlsAndExecuteNullable(
                mksId,
                urlRetriever -> getKeyFromServer(mksId, keyId, urlRetriever)
        );
    }

    KeyRestInterface getKeyRestInterface(String baseUrl) {
        return getRetrofit(baseUrl).create(KeyRestInterface.class);
    }

    /**
     * Retrieve list of keys.
     *
     * @return list of keys.
     * @throws CwmRestException if an error occurs.
     */
    public List<KeyDto> getKeys() throws CwmRestException {

        logger.info("getKeys()");
        MksId mksId = getMksIdFromSession();
        return urlLookupService.retrieveUrlsAndExecuteNonNull(
                mksId,
                urlRetriever -> getKeysFromServer(mksId, urlRetriever)
        );
    }

    ReportingRestInterface getReportingRestInterface(String baseUrl) {
        return getRetrofit(baseUrl).create(ReportingRestInterface.class);
    }

    SessionRestInterface getSessionRestInterface(String baseUrl) {
        return getRetrofit(baseUrl).create(SessionRestInterface.class);
    }

    /**
     * Get systems which this account is authorized to access.
     *
     * @return a list of authorized systems.
     */
    public List<AuthorizationSystemDto> getSystems() throws CwmRestException {

        logger.info("getSystems()");
        // Like the version check, the target MKS comes from latestMksId, but the request itself
        // carries no MKS parameters.
        return urlLookupService.retrieveUrlsAndExecuteNonNull(
                requireLatestMksId(),
                urlRetriever -> getSystemsFromServer(urlRetriever)
        );
    }

    VersionRestInterface getVersionRestInterface(String baseUrl) {
        return getRetrofit(baseUrl).create(VersionRestInterface.class);
    }

    /**
     * Attempts to log in with given system and password
     *
     * @param aaCode            aaCode of system to log into
     * @param mksName           the mksName part of the mks identifier used for finding the infrastructure node
     * @param systemAndPassword password to login to system
     * @throws CwmRestException if an error occurs.
     */
    public void login(int aaCode, MksName mksName, SystemAndPasswordDto systemAndPassword) throws CwmRestException {

        logger.info(String.format(Locale.ROOT, "login(aaCode=[%d], mksName=[%s], systemAndPassword=[%s])", aaCode, mksName, systemAndPassword));
        // Builds the MKS ID from the arguments instead of the session, so login is the one call
        // that needs neither a session nor latestMksId.
        MksId mksId = new MksId(aaCode, mksName);
        urlLookupService.retrieveUrlsAndExecuteNullable(
                mksId,
                urlRetriever -> loginOnServer(mksId, systemAndPassword, urlRetriever)
        );
    }

    /**
     * Attempts to log out from the current session. IF no session information is found the method returns.
     *
     * @throws CwmRestException if an error occurs.
     */
    public void logout() throws CwmRestException {

        logger.info("logout()");
        // Nothing to end, so no request is sent and no exception is thrown.
        if (!SessionInformationSingleton.getInstance().isInitialized()) {
            return;
        }

        MksId mksId = getMksIdFromSession();
        urlLookupService.retrieveUrlsAndExecuteNullable(
                mksId,
                urlRetriever -> logoutOnServer(mksId, urlRetriever)
        );
    }

    @Override
    public void onChange(CwmSslCertificateHandler cwmSslCertificateHandler) {

        logger.debug(String.format("onChange(cwmSslCertificateHandler=[%s])", cwmSslCertificateHandler));
        // The next request for any URL rebuilds its Retrofit through createRetrofit with the
        // handler's current CAs.
        retrofits.clear();
    }

    /**
     * Set the latest MKS ID in order to send requests to the MKS before we have a valid session.
     * Both MKS name and AA code must be valid.
     *
     * @param mksId a valid MKS ID.
     */
    public void setLatestMksId(MksId mksId) {
        // Not validated here; a null value makes the next version check or system list throw
        // IllegalStateException.
        latestMksId = mksId;
    }

    /**
     * Update a cylinder.
     *
     * @param cylinderDto the cylinder to update with new values.
     * @return the updated cylinder.
     * @throws CwmRestException if an error occurs.
     */
    public CylinderDto updateCylinder(CylinderDto cylinderDto) throws CwmRestException {

        logger.info(String.format("updateCylinder(cylinderDto=[%s])", cylinderDto));
        MksId mksId = getMksIdFromSession();
        // Returns whatever the server sends back, which may be null on a successful response with
        // no body.
        return urlLookupService.retrieveUrlsAndExecuteNullable(
                mksId,
                urlRetriever -> updateCylinderOnServer(mksId, cylinderDto, urlRetriever)
        );

    }

    /**
     * Update a key.
     *
     * @param keyDto the key to update with new values.
     * @return the updated key.
     * @throws CwmRestException if an error occurs.
     */
    public KeyDto updateKey(KeyDto keyDto) throws CwmRestException {

        logger.info(String.format("updateKey(keyDto=[%s])", keyDto));
        MksId mksId = getMksIdFromSession();
        return urlLookupService.retrieveUrlsAndExecuteNullable(
                mksId,
                urlRetriever -> updateKeyOnServer(mksId, keyDto, urlRetriever)
        );
    }

    /**
     * SneakyThrows lets these helpers throw the checked CwmRestException without declaring it, so
     * they can run inside the lookup lambdas.
     */
    @SneakyThrows
    private Boolean checkVersion(UrlRetriever urlRetriever) {
        Call<ResponseBody> call = getVersionRestInterface(urlRetriever.getCwmUrl()).checkVersionCompatibility(ApiVersions.CURRENT);
        try {
            // Example: 200 gives true, 415 gives false, and any other code such as 500 leads to a
            // CwmRestException carrying HttpResponseCode.fromCode(500).
            int responseCode = call.execute().code();
            // CWM responds with a 200 OK if the version is compatible
            // and a 415 UNSUPPORTED_MEDIA_TYPE if it is incompatible
            if (responseCode == HttpResponseCode.OK.getCode() || responseCode == HttpResponseCode.UNSUPPORTED_MEDIA_TYPE.getCode()) {
                return responseCode == HttpResponseCode.OK.getCode();
            }
            throw new CwmRestException("Unexpected response code", HttpResponseCode.fromCode(responseCode));
        } catch (IOException e) {
            logger.warning(e.getMessage(), e);
            // Network or parsing failures become a CwmRestException whose response code is derived
            // from the cause.
            throw new CwmRestException(e);
        }
    }

    @SneakyThrows
    private List<AccessLogEntryDto> getAccessLogFromServer(MksId mksId, String cylinderId, UrlRetriever urlRetriever) {
        try {
            // Path values are the MKS AA code and plain MKS name plus the cylinder ID; the call
            // blocks on the calling thread.
            Response<List<AccessLogEntryDto>> response = getReportingRestInterface(urlRetriever.getCwmUrl()).getAccessLog(mksId.getAaCode(), mksId.getMksName().getName(), cylinderId).execute();
            // isSuccessful covers every 2xx status, unlike login and logout, which accept only
            // 200.
            if (!response.isSuccessful()) {
                int responseCode = response.code();
                logger.warning(getServerErrorMessage(responseCode));
                throw new CwmRestException("Cannot get access log", HttpResponseCode.fromCode(responseCode));
            }

            return toNonNull(response.body());
        } catch (IOException e) {
            logger.warning(e.getMessage(), e);
            throw new CwmRestException(e);
        }
    }

    @SneakyThrows
    private CylinderDto getCylinderFromServer(MksId mksId, String cylinderId, UrlRetriever urlRetriever) {
        try {

            // Same request and error pattern as the access log, but the body is returned unchanged
            // and may be null.
            Response<CylinderDto> response = getCylinderRestInterface(urlRetriever.getCwmUrl()).getCylinder(mksId.getAaCode(), mksId.getMksName().getName(), cylinderId).execute();
            if (!response.isSuccessful()) {
                int responseCode = response.code();
                logger.warning(getServerErrorMessage(responseCode));
                throw new CwmRestException("Cannot get cylinder", HttpResponseCode.fromCode(responseCode));
            }

            return response.body();
        } catch (IOException e) {
            logger.warning(e.getMessage(), e);
            throw new CwmRestException(e);
        }
    }

    @SneakyThrows
    private List<CylinderDto> getCylindersFromServer(MksId mksId, UrlRetriever urlRetriever) {
        try {
            Response<List<CylinderDto>> response = getCylinderRestInterface(urlRetriever.getCwmUrl()).getCylinders(mksId.getAaCode(), mksId.getMksName().getName()).execute();
            if (!response.isSuccessful()) {
                int responseCode = response.code();
                logger.warning(getServerErrorMessage(responseCode));
                throw new CwmRestException("Cannot get cylinders", HttpResponseCode.fromCode(responseCode));
            }

            return toNonNull(response.body());
        } catch (IOException e) {
            logger.warning(e.getMessage(), e);
            throw new CwmRestException(e);
        }
    }

    /**
     * Session-based MKS ID used by every data call; the aaCode and mksName stored in the session
     * must form a valid MKS ID or MksName.of decides what happens.
     */
    private static MksId getMksIdFromSession() throws CwmRestException {
        SessionInformationSingleton sessionInformationSingleton = SessionInformationSingleton.getInstance();
        if (!sessionInformationSingleton.isInitialized()) {
            throw new CwmRestException("No session found. Cannot get cylinders", HttpResponseCode.UNAUTHORIZED);
        }
        int aaCode = sessionInformationSingleton.getAaCode();
        String mksName = sessionInformationSingleton.getMksName();
        return new MksId(aaCode, MksName.of(mksName));
    }

    private Retrofit getRetrofit(String baseUrl) {
        // The first call for a URL builds and stores the client; later calls reuse it until
        // onChange clears the map.
        return retrofits.computeIfAbsent(baseUrl, this::createRetrofit);
    }

    private static String getServerErrorMessage(int responseCode) {
        // Locale.ROOT keeps the digits ASCII whatever the device locale, e.g. 404 gives "Server
        // error: 404".
        return String.format(Locale.ROOT, "Server error: %d", responseCode);
    }

    @SneakyThrows
    private KeyDto getKeyFromServer(MksId mksId, String keyId, UrlRetriever urlRetriever) {
        try {
            // Same error handling as the cylinder helper; a null body is passed through to the
            // nullable lookup.
            Response<KeyDto> response = getKeyRestInterface(urlRetriever.getCwmUrl()).getKey(mksId.getAaCode(), mksId.getMksName().getName(), keyId).execute();
            if (!response.isSuccessful()) {
                int responseCode = response.code();
                logger.warning(getServerErrorMessage(responseCode));
                throw new CwmRestException("Cannot get key", HttpResponseCode.fromCode(responseCode));
            }

            return response.body();
        } catch (IOException e) {
            logger.warning(e.getMessage(), e);
            throw new CwmRestException(e);
        }
    }

    @SneakyThrows
    private List<KeyDto> getKeysFromServer(MksId mksId, UrlRetriever urlRetriever) {
        try {
            // Null list bodies become an empty list via toNonNull.
            Response<List<KeyDto>> response = getKeyRestInterface(urlRetriever.getCwmUrl()).getKeys(mksId.getAaCode(), mksId.getMksName().getName()).execute();
            if (!response.isSuccessful()) {
                int responseCode = response.code();
                logger.warning(getServerErrorMessage(responseCode));
                throw new CwmRestException("Cannot get keys", HttpResponseCode.fromCode(responseCode));
            }

            return toNonNull(response.body());
        } catch (IOException e) {
            logger.warning(e.getMessage(), e);
            throw new CwmRestException(e);
        }
    }

    @SneakyThrows
    private List<AuthorizationSystemDto> getSystemsFromServer(UrlRetriever urlRetriever) {
        try {
            // Account-level request with no MKS path parameters; the server decides the systems,
            // presumably from the request's cookies.
            Response<List<AuthorizationSystemDto>> response = getSessionRestInterface(urlRetriever.getCwmUrl()).getSystemsForAccount().execute();
            if (!response.isSuccessful()) {
                int responseCode = response.code();
                logger.warning(getServerErrorMessage(responseCode));
                throw new CwmRestException("Cannot list systems", HttpResponseCode.fromCode(responseCode));
            }

            return toNonNull(response.body());
        } catch (IOException e) {
            logger.warning(e.getMessage(), e);
            throw new CwmRestException(e);
        }
    }

    @SneakyThrows
    private Object loginOnServer(MksId mksId, SystemAndPasswordDto systemAndPassword, UrlRetriever urlRetriever) {
        try {
            // Only exactly 200 counts as success, so another 2xx such as 204 still throws; the
            // status is read without using the body.
            int responseCode = getSessionRestInterface(urlRetriever.getCwmUrl()).login(mksId.getAaCode(), mksId.getMksName().getName(), systemAndPassword).execute().code();
            if (responseCode != HttpResponseCode.OK.getCode()) {
                throw new CwmRestException("Expected OK", HttpResponseCode.fromCode(responseCode));
            }
            // Returns null only to satisfy the lambda's result type; the nullable lookup variant
            // accepts it.
            return null;
        } catch (IOException e) {
            logger.warning(e.getMessage(), e);
            throw new CwmRestException(e);
        }
    }

    @SneakyThrows
    private Object logoutOnServer(MksId mksId, UrlRetriever urlRetriever) {
        try {
            // Same exact-200 rule as login, but the failure is also logged before throwing.
            int httpStatus = getSessionRestInterface(urlRetriever.getCwmUrl()).logout(mksId.getAaCode(), mksId.getMksName().getName()).execute().code();
            if (httpStatus != HttpResponseCode.OK.getCode()) {
                logger.warning(String.format(Locale.ROOT, "Expected HTTP status 200 but was: %d", httpStatus));
                throw new CwmRestException("Expected OK.", HttpResponseCode.fromCode(httpStatus));
            }
            return null;
        } catch (IOException e) {
            logger.warning(e.getMessage(), e);
            throw new CwmRestException(e);
        }
    }

    private MksId requireLatestMksId() {
        // Reads the field once into a local so the null check and the return use the same value.
        MksId mksId = latestMksId;
        if (mksId == null) {
            throw new IllegalStateException("Latest MKS ID has not been set.");
        }

        return mksId;
    }

    @SneakyThrows
    private CylinderDto updateCylinderOnServer(MksId mksId, CylinderDto cylinderDto, UrlRetriever urlRetriever) {
        try {
            // The cylinder's own UUID selects the resource in the path, and the whole DTO is sent
            // as the JSON body.
            Response<CylinderDto> response = getCylinderRestInterface(urlRetriever.getCwmUrl()).updateCylinder(mksId.getAaCode(), mksId.getMksName().getName(), cylinderDto.getUuid(), cylinderDto).execute();
            if (!response.isSuccessful()) {
                int responseCode = response.code();
                logger.warning(getServerErrorMessage(responseCode));
                throw new CwmRestException("Cannot update cylinder", HttpResponseCode.fromCode(responseCode));
            }

            return response.body();
        } catch (IOException e) {
            logger.warning(e.getMessage(), e);
            throw new CwmRestException(e);
        }
    }

    private static <T> List<T> toNonNull(List<T> nullableList) {
        // Collections.emptyList is immutable, so callers must not add to a list returned for a
        // null body.
        return nullableList != null ? nullableList : Collections.emptyList();
    }

    @SneakyThrows
    private KeyDto updateKeyOnServer(MksId mksId, KeyDto keyDto, UrlRetriever urlRetriever) {
        try {
            // Same pattern as updateCylinderOnServer: the key's UUID is in the path and the DTO is
            // the body.
            Response<KeyDto> response = getKeyRestInterface(urlRetriever.getCwmUrl()).updateKey(mksId.getAaCode(), mksId.getMksName().getName(), keyDto.getUuid(), keyDto).execute();
            if (!response.isSuccessful()) {
                int responseCode = response.code();
                logger.warning(getServerErrorMessage(responseCode));
                throw new CwmRestException("Cannot update key", HttpResponseCode.fromCode(responseCode));
            }

            return response.body();
        } catch (IOException e) {
            logger.warning(e.getMessage(), e);
            throw new CwmRestException(e);
        }
    }

    /**
     * Test hooks that read or inject cached Retrofit instances and build a connection with
     * substitute dependencies.
     */
    static final class CallFromTestsOnly {
        private CallFromTestsOnly() {

        }

        static Retrofit getRetrofit(CwmConnection cwmConnection, String baseUrl) {
            return cwmConnection.retrofits.get(baseUrl);
        }

        static CwmConnection newInstance(
                CwmSslCertificateHandler cwmSslCertificateHandler,
                UrlLookupService urlLookupService,
                AssetManager assetManager) {

            return new CwmConnection(
                    cwmSslCertificateHandler,
                    urlLookupService,
                    assetManager
            );
        }

        static void setRetrofit(CwmConnection cwmConnection, String baseUrl, Retrofit retrofit) {
            cwmConnection.retrofits.put(baseUrl, retrofit);
        }
    }
}
