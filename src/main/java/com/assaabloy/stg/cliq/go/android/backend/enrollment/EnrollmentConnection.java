/*
 * Sends the enrollment REST calls (activation, OTP check, authentication-method choice and CSR
 * registration) to a server chosen per MksId, and turns failures into EnrollmentRestException.
 * activate gets its URL through UrlLookupService's retriever callback. The later calls read the
 * enrollment URL from the directory-service cache for the same MksId and throw
 * NullPointerException if it is absent. Each distinct base URL gets one Retrofit, built lazily and
 * kept in a concurrent map. Its OkHttp client has restricted TLS, fixed timeouts, a cookie jar and
 * the CA set from EnrollmentSslCertificateHandler.
 */
package com.assaabloy.stg.cliq.go.android.backend.enrollment;

import android.content.res.AssetManager;

import com.assaabloy.stg.cliq.go.android.backend.urllookup.UrlLookupService;
import com.assaabloy.stg.cliq.go.android.backend.urllookup.UrlRetriever;
import com.assaabloy.stg.cliq.go.android.domain.enrollment.ActivationCodeDto;
import com.assaabloy.stg.cliq.go.android.domain.enrollment.ActivationResponseDto;
import com.assaabloy.stg.cliq.go.android.domain.enrollment.CsrAndPasswordDto;
import com.assaabloy.stg.cliq.go.android.domain.enrollment.IsPasswordSetDto;
import com.assaabloy.stg.cliq.go.android.domain.enrollment.OtpDto;
import com.assaabloy.stg.cliq.go.android.domain.enrollment.SignedCertificateDto;
import com.assaabloy.stg.cliq.go.android.domain.log.Logger;

import app.key.MksId;
import client.backend.HttpResponseCode;
import app.platform.AppContext;

import com.google.gson.GsonBuilder;

import okhttp3.ConnectionSpec;
import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import java.io.IOException;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.security.Security;
import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;

import org.conscrypt.Conscrypt;

public class EnrollmentConnection {

    public static final String TAG = "EnrollmentConnection";
    private static final int DEFAULT_CONNECTION_TIMEOUT_IN_SECONDS = 50;
    private static final int DEFAULT_SOCKET_TIMEOUT_IN_SECONDS = 40;
    private final UrlLookupService urlLookupService;
    private final AssetManager assetManager;
    private final Logger logger = new Logger(this, TAG);
    /**
     * One Retrofit per enrollment base URL; the concurrent map lets computeIfAbsent build it once
     * even when several threads ask for the same URL together, and each client keeps its own
     * cookies.
     */
    private final Map<String, Retrofit> retrofits = new ConcurrentHashMap<>(); //Key: base url

    /**
     * Default path used by EnrollmentConnectionFactory; fails fast with NullPointerException when
     * the app context has no assets, since createRetrofit needs them to load trusted CAs.
     */
    EnrollmentConnection() {
        this(UrlLookupService.getInstance(), Objects.requireNonNull(AppContext.getAssets()));
    }

    private EnrollmentConnection(
            UrlLookupService urlLookupService,
            AssetManager assetManager) {

        this.urlLookupService = urlLookupService;
        this.assetManager = assetManager;
    }

    /**
     * SneakyThrows lets this throw checked exceptions without declaring them, so it can run inside
     * the lambda passed to retrieveUrlsAndExecuteNullable.
     */
    @SneakyThrows
    private ActivationResponseDto activateWithRetriever(ActivationCodeDto activationCode, UrlRetriever retriever) {
        try {
            final Response<ActivationResponseDto> response = getRestInterface(retriever.getEnrollmentUrl())
                    .activate(activationCode.toString()).execute();

            if (!response.isSuccessful()) {
                final int httpErrorCode = response.code();
                logger.warning(String.format("Server error: %s", httpErrorCode));
                // Any non-2xx response becomes an exception carrying the mapped HTTP code; a 2xx
                // response returns its body, which may be null.
                throw new EnrollmentRestException("Failed to activate.", HttpResponseCode.fromHttpCode(httpErrorCode));
            }
            return response.body();
        } catch (final IOException e) {
            // An IOException without a message still gets readable text for the log and the
            // exception.
            final String errorMessage = e.getMessage() == null ? "Unknown error." : e.getMessage();
            logger.warning(errorMessage, e);
            throw new EnrollmentRestException(errorMessage, HttpResponseCode.fromException(e));
        }
    }

    private String getCachedEnrollmentUrl(MksId mksId) {
        // The URL must already be in the directory-service cache for this MksId; otherwise
        // requireNonNull throws rather than building a client for a null base URL.
        return Objects.requireNonNull(urlLookupService.getDirectoryServiceCache(mksId).getEnrollmentUrl());
    }

    private static EnrollmentRestException getEnrollmentRestExceptionFromIOException(IOException e){
        return new EnrollmentRestException(e, HttpResponseCode.fromException(e));
    }

    private Retrofit getRetrofit(String enrollmentUrl) {
        // Builds the client on first use of a URL and returns the same instance afterwards, so
        // cookies set by one call are sent on the next call to that server.
        return retrofits.computeIfAbsent(enrollmentUrl, this::createRetrofit);
    }

    public ActivationResponseDto activate(MksId mksId, ActivationCodeDto activationCode) {
        logger.info(String.format("activate(mksId=[%s], activationCode=[%s])", mksId, activationCode));
        // The retriever supplies the enrollment URL for mksId; the result may be null, as the
        // method name allows.
        return urlLookupService.retrieveUrlsAndExecuteNullable(
                mksId,
                retriever -> activateWithRetriever(activationCode, retriever));
    }

    public boolean authenticateWithOtp(MksId mksId, String accountUuid, String otp) throws EnrollmentRestException {
        // The OTP is masked in the log; the account id is logged in full.
        logger.info(String.format("authenticateWithOtp(mksId=[%s], accountId=[%s], otp=[%s])", mksId, accountUuid, "***"));
        try {
            final Response<IsPasswordSetDto> response = getRestInterface(getCachedEnrollmentUrl(mksId))
                    .authenticateWithOtp(accountUuid, new OtpDto(otp)).execute();

            if (!response.isSuccessful()) {
                throw new EnrollmentRestException("Could not authenticate with OTP", HttpResponseCode.fromHttpCode(response.code()));
            } else {
                // Returns whether the account already has a password; a 2xx reply without a body
                // throws NullPointerException.
                return Objects.requireNonNull(response.body()).isPasswordSet();
            }
        } catch (final IOException e) {
            throw getEnrollmentRestExceptionFromIOException(e);
        }
    }

    Retrofit createRetrofit(String enrollmentUrl) {
        // Runs for every new base URL; Security.addProvider ignores a provider whose name is
        // already installed, so repeats leave the provider list unchanged.
        Security.addProvider(Conscrypt.newProvider());
        CookieManager cookieManager = new CookieManager();
        // Cookies are kept only for the server that set them.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ORIGINAL_SERVER);
        HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor();
        // BASIC logs just the request and response lines, not headers or bodies.
        loggingInterceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        OkHttpClient.Builder okHttpBuilder = new OkHttpClient.Builder();
        // Only the single connection spec RESTRICTED_TLS is allowed.
        okHttpBuilder.connectionSpecs(Collections.singletonList(ConnectionSpec.RESTRICTED_TLS));
        okHttpBuilder.connectTimeout(DEFAULT_CONNECTION_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
        okHttpBuilder.readTimeout(DEFAULT_SOCKET_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
        okHttpBuilder.writeTimeout(DEFAULT_SOCKET_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
        okHttpBuilder.cookieJar(new JavaNetCookieJar(cookieManager));
        okHttpBuilder.addInterceptor(loggingInterceptor);
        // Must run before okHttpBuilder.build() builds the client, or the trusted CAs are not part of
        // it.
        EnrollmentSslCertificateHandler.getInstance().addTrustedCas(okHttpBuilder, assetManager);

        final Retrofit.Builder builder = new Retrofit.Builder();
        builder.client(okHttpBuilder.build());
        builder.baseUrl(enrollmentUrl + "/");
        builder.addConverterFactory(GsonConverterFactory.create(new GsonBuilder().create()));

        return builder.build();
    }

    EnrollmentRestInterface getRestInterface(String enrollmentUrl) {
        // Creates a new proxy per call over the cached Retrofit, so the client and its cookies are
        // shared.
        return getRetrofit(enrollmentUrl).create(EnrollmentRestInterface.class);
    }

    public String registerCsrAndPassword(MksId mksId, String accountUuid, CsrAndPasswordDto csrAndPasswordDto) throws EnrollmentRestException {
        logger.info(String.format("registerCsrAndPassword(mksId=[%s], accountId=[%s], csrAndPassword=[%s])", mksId, accountUuid, csrAndPasswordDto));
        try {
            final Response<SignedCertificateDto> response = getRestInterface(getCachedEnrollmentUrl(mksId))
                    .registerCsrAndPassword(accountUuid, csrAndPasswordDto).execute();

            if (!response.isSuccessful()) {
                throw new EnrollmentRestException("Could not retrieve signed certificate", HttpResponseCode.fromHttpCode(response.code()));
            } else {
                // Returns the signed certificate string from the reply; a missing body throws
                // NullPointerException.
                return Objects.requireNonNull(response.body()).getSignedCertificate();
            }
        } catch (final IOException e) {
            throw getEnrollmentRestExceptionFromIOException(e);
        }
    }

    public void selectAuthenticationMethod(MksId mksId, String accountUuid, String chosenAuthMethod) throws EnrollmentRestException {
        logger.info(String.format("selectAuthenticationMethod(mksId=[%s], accountId=[%s], authenticationMethod=[%s])",
                mksId, accountUuid, chosenAuthMethod));

        try {
            final int httpCode = getRestInterface(getCachedEnrollmentUrl(mksId))
                    .selectAuthenticationMethod(accountUuid, chosenAuthMethod).execute().code();

            // Unlike the other calls, which accept any 2xx through isSuccessful, this accepts only
            // the OK code; any other code, including other 2xx values, throws.
            if(httpCode != HttpResponseCode.OK.getCode()){
                throw new EnrollmentRestException("Response was not OK.", HttpResponseCode.fromHttpCode(httpCode));
            }
        } catch (final IOException e) {
            throw getEnrollmentRestExceptionFromIOException(e);
        }
    }

    /**
     * Test hooks: build an instance with injected services, or seed the Retrofit cache.
     */
    static final class CallFromTestsOnly {

        private CallFromTestsOnly() {
        }

        static EnrollmentConnection newInstance(UrlLookupService urlLookupService, AssetManager assetManager) {
            return new EnrollmentConnection(urlLookupService, assetManager);
        }

        static void setRetrofit(EnrollmentConnection connection, String enrollmentUrl, Retrofit retrofit) {
            // Pre-seeding the map makes getRetrofit's computeIfAbsent return this Retrofit, so
            // createRetrofit and its TLS setup are skipped for that URL.
            connection.retrofits.put(enrollmentUrl, retrofit);
        }
    }
}
