/*
 * Runs the enrollment steps requested by intents and reports every outcome as a message posted on
 * the event bus rather than as a return value. onHandleIntent routes each action to a wrapper,
 * which calls a try-method that does the work and posts success, and turns that method's
 * exceptions into a matching failure message. Each step opens its own connection through
 * getNewEnrollmentConnection and shares no state with the others besides the logger. The steps run
 * as activation, authentication method selection, OTP authentication, then password selection with
 * certificate generation. A PRECONDITION_FAILED answer during OTP authentication is treated as an
 * expired session or an out-of-order call.
 */
package com.assaabloy.stg.cliq.go.android.main.enrollment.services;

import android.app.IntentService;
import android.content.Intent;

import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.backend.BackendException;
import client.backend.HttpResponseCode;
import com.assaabloy.stg.cliq.go.android.backend.ServerEndpoint;
import com.assaabloy.stg.cliq.go.android.backend.enrollment.EnrollmentConnection;
import com.assaabloy.stg.cliq.go.android.backend.enrollment.EnrollmentConnectionFactory;
import com.assaabloy.stg.cliq.go.android.backend.enrollment.EnrollmentRestException;
import com.assaabloy.stg.cliq.go.android.dataprovider.ErrorCode;
import app.key.MksId;
import com.assaabloy.stg.cliq.go.android.domain.MksIdFormatter;
import com.assaabloy.stg.cliq.go.android.domain.enrollment.ActivationCodeDto;
import com.assaabloy.stg.cliq.go.android.domain.enrollment.ActivationResponseDto;
import com.assaabloy.stg.cliq.go.android.domain.enrollment.CsrAndPasswordDto;
import com.assaabloy.stg.cliq.go.android.main.certificates.CertificateHandler;
import com.assaabloy.stg.cliq.go.android.main.enrollment.AuthenticationMethod;
import com.assaabloy.stg.cliq.go.android.main.enrollment.messages.ActivationFailed;
import com.assaabloy.stg.cliq.go.android.main.enrollment.messages.ActivationSucceeded;
import com.assaabloy.stg.cliq.go.android.main.enrollment.messages.AuthenticationFailed;
import com.assaabloy.stg.cliq.go.android.main.enrollment.messages.AuthenticationFailedPermanently;
import com.assaabloy.stg.cliq.go.android.main.enrollment.messages.AuthenticationMethodSelectionFailed;
import com.assaabloy.stg.cliq.go.android.main.enrollment.messages.AuthenticationMethodSelectionSucceeded;
import com.assaabloy.stg.cliq.go.android.main.enrollment.messages.AuthenticationSucceeded;
import com.assaabloy.stg.cliq.go.android.main.enrollment.messages.EnrollmentPreconditionFailed;
import com.assaabloy.stg.cliq.go.android.main.enrollment.messages.MksDirectoryFailed;
import com.assaabloy.stg.cliq.go.android.main.enrollment.messages.PasswordSelectionAndCertificateGenerationFailed;
import com.assaabloy.stg.cliq.go.android.main.enrollment.messages.PasswordSelectionAndCertificateGenerationSucceeded;

import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;

public class EnrollmentIntentService extends IntentService {
    public static final String TAG = "EnrollmentIntentService";
    public static final String ACTION_ACTIVATE =
            "EnrollmentIntentService.ACTION_ACTIVATE";
    public static final String ACTION_SELECT_AUTHENTICATION_METHOD =
            "EnrollmentIntentService.ACTION_SELECT_AUTHENTICATION_METHOD";
    public static final String ACTION_AUTHENTICATE_WITH_OTP =
            "EnrollmentIntentService.ACTION_AUTHENTICATE_WITH_OTP";
    public static final String ACTION_SELECT_PASSWORD_AND_GENERATE_CERTIFICATE =
            "EnrollmentIntentService.ACTION_SELECT_PASSWORD_AND_GENERATE_CERTIFICATE";
    /**
     * Every action except activation must supply the MKS id and account id as extras; activation
     * takes its MKS id from the activation code instead.
     */
    public static final String EXTRA_ACTIVATION_CODE = "EnrollmentIntentService.EXTRA_ACTIVATION_CODE";
    public static final String EXTRA_MKS_ID = "EnrollmentIntentService.EXTRA_MKS_ID";
    public static final String EXTRA_ACCOUNT_ID = "EnrollmentIntentService.EXTRA_ACCOUNT_ID";
    public static final String EXTRA_AUTHENTICATION_METHOD = "EnrollmentIntentService.EXTRA_AUTHENTICATION_METHOD";
    public static final String EXTRA_OTP = "EnrollmentIntentService.EXTRA_OTP";
    public static final String EXTRA_PASSWORD = ".EXTRA_PASSWORD";

    private final Logger logger = new Logger(this, TAG);


    /**
     * IntentService needs a name for its worker thread; intents are handled one at a time on that
     * thread, so the steps never run concurrently.
     */
    public EnrollmentIntentService() {
        super("EnrollmentIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An unknown action is only logged; no event is posted, so subscribers waiting for a
        // result get none.
        String action = intent.getAction();

        switch (action) {
            case ACTION_ACTIVATE:
                activate(intent);
                break;
            case ACTION_SELECT_AUTHENTICATION_METHOD:
                selectAuthenticationMethod(intent);
                break;
            case ACTION_AUTHENTICATE_WITH_OTP:
                authenticateWithOtp(intent);
                break;
            case ACTION_SELECT_PASSWORD_AND_GENERATE_CERTIFICATE:
                selectPasswordAndGenerateCertificate(intent);
                break;
            default:
                logger.error(String.format("Unhandled intent: %s", intent));
        }
    }

    /**
     * The remaining actions follow the same pattern: the try-method does the work and posts
     * success, and the wrapper turns a BackendException into a failure event.
     */
    private void activate(Intent intent) {
        try {
            tryActivate(intent);
        } catch (BackendException backendException) {
            handleActivationException(backendException);
        }
    }

    private void tryActivate(Intent intent) throws BackendException {
        // The MKS id comes from the activation code itself, not from EXTRA_MKS_ID.
        ActivationCodeDto activationCodeDto =
                (ActivationCodeDto) intent.getSerializableExtra(EXTRA_ACTIVATION_CODE);
        MksId mksId = activationCodeDto.getMksId();
        EnrollmentConnection enrollmentConnection = getNewEnrollmentConnection();
        ActivationResponseDto activationResponse = enrollmentConnection.activate(mksId, activationCodeDto);
        // Success is posted only after activate returns; a BackendException skips this line and
        // goes to handleActivationException.
        EventBusProvider.post(new ActivationSucceeded(activationResponse));
    }

    /**
     * Every request obtains a fresh connection here; the method is package-private and non-final,
     * so a subclass in this package can replace it.
     */
    EnrollmentConnection getNewEnrollmentConnection() {
        return EnrollmentConnectionFactory.create();
    }

    private void handleActivationException(BackendException backendException) {
        logger.error(backendException.getMessage());
        // Enrollment-endpoint errors become ActivationFailed with the HTTP code, which must be
        // non-null or the constructor's Validate check throws; any other endpoint is reported as
        // MksDirectoryFailed. In the enrollment branch getErrorCode always yields
        // CONNECTION_ERROR, since only URL_LOOKUP can map to MKS_NOT_FOUND.
        if (backendException.getEndpoint() == ServerEndpoint.ENROLLMENT) {
            EventBusProvider.post(new ActivationFailed(
                    getErrorCode(backendException), backendException.getHttpResponseCode()));
        } else {
            EventBusProvider.post(new MksDirectoryFailed(getErrorCode(backendException)));
        }
    }

    private void selectAuthenticationMethod(Intent intent) {
        try {
            trySelectAuthenticationMethod(intent);
        } catch (BackendException backendException) {
            handleAuthenticationSelectionException(backendException);
        }
    }

    private void trySelectAuthenticationMethod(Intent intent) throws BackendException {
        MksId mksId = (MksId) intent.getSerializableExtra(EXTRA_MKS_ID);
        String accountId = intent.getStringExtra(EXTRA_ACCOUNT_ID);
        AuthenticationMethod authenticationMethod =
                (AuthenticationMethod) intent.getSerializableExtra(EXTRA_AUTHENTICATION_METHOD);
        EnrollmentConnection enrollmentConnection = getNewEnrollmentConnection();
        // REST errors are rewrapped as BackendException so that the single catch in
        // selectAuthenticationMethod handles them as well.
        try {
            // The method is sent to the server as its toString() text.
            enrollmentConnection.selectAuthenticationMethod(mksId, accountId, authenticationMethod.toString());
        } catch (EnrollmentRestException e) {
            throw new BackendException(e.getMessage(), e);
        }
        EventBusProvider.post(new AuthenticationMethodSelectionSucceeded());
    }

    private void handleAuthenticationSelectionException(Exception exception) {
        // The cause is ignored for the event: every failure here, whatever its endpoint or code,
        // becomes UNKNOWN_ERROR and is only visible in the log.
        ErrorCode errorCode = ErrorCode.UNKNOWN_ERROR;
        logger.error(exception.getMessage());
        EventBusProvider.post(new AuthenticationMethodSelectionFailed(errorCode));
    }

    private void authenticateWithOtp(Intent intent) {
        try {
            tryAuthenticateWithOtp(intent);
        } catch (BackendException backendException) {
            handleOtpAuthenticationException(backendException);
        }
    }

    private void tryAuthenticateWithOtp(Intent intent) throws BackendException {
        MksId mksId = (MksId) intent.getSerializableExtra(EXTRA_MKS_ID);
        String accountId = intent.getStringExtra(EXTRA_ACCOUNT_ID);
        String otp = intent.getStringExtra(EXTRA_OTP);
        EnrollmentConnection enrollmentConnection = getNewEnrollmentConnection();
        // As in method selection, REST errors are rewrapped so that
        // handleOtpAuthenticationException receives every backend failure.
        try {
            enrollmentConnection.authenticateWithOtp(mksId, accountId, otp);
        } catch (EnrollmentRestException e) {
            throw new BackendException(e.getMessage(), e);
        }
        EventBusProvider.post(new AuthenticationSucceeded());
    }

    private void handleOtpAuthenticationException(BackendException backendException) {
        // Codes map to distinct events: PRECONDITION_FAILED (412) means the session expired or a
        // call came out of order, FORBIDDEN (403) means no OTP tries remain, and BAD_REQUEST (400)
        // means a wrong OTP with tries left.
        if (backendException.getHttpResponseCode() == HttpResponseCode.PRECONDITION_FAILED) {
            logger.warning("Enrollment precondition failed (timeout or request out of order).", backendException);
            EventBusProvider.post(new EnrollmentPreconditionFailed());
        } else if (backendException.getHttpResponseCode() == HttpResponseCode.FORBIDDEN) {
            logger.warning("Wrong OTP. No tries left.", backendException);
            EventBusProvider.post(new AuthenticationFailedPermanently());
        } else if (backendException.getHttpResponseCode() == HttpResponseCode.BAD_REQUEST) {
            logger.warning("Wrong OTP. Still tries left.", backendException);
            EventBusProvider.post(new AuthenticationFailed());
        } else {
            // Any other response code is logged and reported as a failed attempt.
            logger.error(backendException.getMessage());
            EventBusProvider.post(new AuthenticationFailed());
        }
    }

    private void selectPasswordAndGenerateCertificate(Intent intent) {
        try {
            // Local key, CSR or storage failures map to UNKNOWN_ERROR, while backend failures go
            // through getErrorCode; for example, a NOT_FOUND from URL_LOOKUP gives MKS_NOT_FOUND.
            trySelectPasswordAndGenerateCertificate(intent);
        } catch (NoSuchAlgorithmException | CertificateHandler.CannotGenerateCsrException
                | CertificateHandler.CannotStoreCertificateException exception) {
            handlePasswordSelectionAndCertGenerationException(exception);
        } catch (BackendException backendException) {
            logger.warning(backendException.getMessage(), backendException);
            EventBusProvider.post(new PasswordSelectionAndCertificateGenerationFailed(
                    getErrorCode(backendException)));
        }
    }

    private void trySelectPasswordAndGenerateCertificate(Intent intent) throws BackendException,
            NoSuchAlgorithmException, CertificateHandler.CannotGenerateCsrException,
            CertificateHandler.CannotStoreCertificateException {
        MksId mksId = (MksId) intent.getSerializableExtra(EXTRA_MKS_ID);
        String accountId = intent.getStringExtra(EXTRA_ACCOUNT_ID);
        String password = intent.getStringExtra(EXTRA_PASSWORD);
        // The key pair is created on the device, and only the CSR built from it is passed to the
        // server; the private key is stored locally next to the signed certificate.
        KeyPair keyPair = CertificateHandler.generateKeyPair();
        String csr = CertificateHandler.generateCsr(keyPair);
        // The server call comes before storing, so a backend failure leaves nothing stored and the
        // success event unposted.
        String signedCertificate = getSignedCertificateFromServer(mksId, accountId, csr, password);
        // The certificate is stored under the MKS id's string form together with the account id.
        String mksIdString = MksIdFormatter.parseToString(mksId);
        CertificateHandler.storeCertificate(mksIdString, accountId, keyPair, signedCertificate);
        EventBusProvider.post(new PasswordSelectionAndCertificateGenerationSucceeded());
    }

    private String getSignedCertificateFromServer(MksId mksId, String accountId, String csr, String password)
            throws BackendException {
        // The CSR and the chosen password travel together in one request; the returned string is
        // the signed certificate.
        CsrAndPasswordDto csrAndPasswordDto = new CsrAndPasswordDto(csr, password);
        EnrollmentConnection enrollmentConnection = getNewEnrollmentConnection();
        try {
            return enrollmentConnection.registerCsrAndPassword(mksId, accountId, csrAndPasswordDto);
        } catch (EnrollmentRestException e) {
            throw new BackendException(e.getMessage(), e);
        }
    }

    /**
     * Like the selection handler, this discards the exception's detail and reports UNKNOWN_ERROR.
     */
    private void handlePasswordSelectionAndCertGenerationException(Exception exception) {
        ErrorCode errorCode = ErrorCode.UNKNOWN_ERROR;
        logger.error(exception.getMessage());
        EventBusProvider.post(new PasswordSelectionAndCertificateGenerationFailed(errorCode));
    }

    private static ErrorCode getErrorCode(BackendException backendException) {
        // Only the pair URL_LOOKUP with NOT_FOUND gives MKS_NOT_FOUND; anything else, such as
        // ENROLLMENT with NOT_FOUND or URL_LOOKUP with BAD_REQUEST, gives CONNECTION_ERROR.
        return backendException.getEndpoint() == ServerEndpoint.URL_LOOKUP &&
                backendException.getHttpResponseCode() == HttpResponseCode.NOT_FOUND ?
                ErrorCode.MKS_NOT_FOUND : ErrorCode.CONNECTION_ERROR;
    }
}
