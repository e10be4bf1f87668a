/*
 * Runs the activation and enrollment steps on the IntentService worker thread, which handles one
 * Intent at a time. onHandleIntent reads the action string and dispatches to a wrapper, which
 * calls the matching try method and turns expected exceptions into failure events. Callers get
 * results only through messages posted on EventBusProvider. Each backend request opens its own
 * connection through getNewEnrollmentConnection. The password step must run in order: make a key
 * pair, build a CSR, send it with the password, store the signed certificate with the key pair,
 * then post success.
 */
package com.assaabloy.stg.cliq.go.android.main.activation.services

import android.app.IntentService
import android.content.Intent

import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.backend.enrollment.EnrollmentConnection
import com.assaabloy.stg.cliq.go.android.backend.enrollment.EnrollmentConnectionFactory
import com.assaabloy.stg.cliq.go.android.backend.enrollment.EnrollmentRestException
import com.assaabloy.stg.cliq.go.android.dataprovider.ErrorCode
import com.assaabloy.stg.cliq.go.android.domain.MksIdFormatter
import com.assaabloy.stg.cliq.go.android.domain.enrollment.ActivationCodeDto
import com.assaabloy.stg.cliq.go.android.domain.enrollment.CsrAndPasswordDto
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.activation.AuthenticationMethod
import com.assaabloy.stg.cliq.go.android.main.activation.CliqGoActivationError
import com.assaabloy.stg.cliq.go.android.main.activation.messages.ActivationFailed
import com.assaabloy.stg.cliq.go.android.main.activation.messages.ActivationPreconditionFailed
import com.assaabloy.stg.cliq.go.android.main.activation.messages.ActivationSucceeded
import com.assaabloy.stg.cliq.go.android.main.activation.messages.AuthenticationFailed
import com.assaabloy.stg.cliq.go.android.main.activation.messages.AuthenticationFailedPermanently
import com.assaabloy.stg.cliq.go.android.main.activation.messages.AuthenticationMethodSelectionFailed
import com.assaabloy.stg.cliq.go.android.main.activation.messages.AuthenticationMethodSelectionSucceeded
import com.assaabloy.stg.cliq.go.android.main.activation.messages.AuthenticationSucceeded
import com.assaabloy.stg.cliq.go.android.main.activation.messages.MksDirectoryFailed
import com.assaabloy.stg.cliq.go.android.main.activation.messages.PasswordSelectionAndCertificateGenerationFailed
import com.assaabloy.stg.cliq.go.android.main.activation.messages.PasswordSelectionAndCertificateGenerationSucceeded
import com.assaabloy.stg.cliq.go.android.main.certificates.CertificateHandler

import client.backend.RestException
import client.backend.HttpResponseCode
import client.backend.BackendError
import client.backend.lookup.UrlLookupException
import app.key.MksId

import java.security.NoSuchAlgorithmException

/**
 * An [android.app.IntentService] subclass for handling activation and authentication/registration in the background.
 *
 * Intent ACTION_INITIATE_ACTIVATION is used for performing the activation request. In the intent the extra
 * EXTRA_ACTIVATION_CODE should be used to pass the activation code.
 *
 * Intent ACTION_SELECT_AUTHENTICATION_METHOD is used when entering authentication method. In the intent the extras
 * EXTRA_MKS_ID, EXTRA_ACCOUNT_ID and EXTRA_AUTHENTICATION_METHOD should be used to pass the entered info.
 *
 * Intent ACTION_AUTHENTICATE_WITH_OTP is used when authenticating with a one time password. In the intent the
 * extras EXTRA_MKS_ID, EXTRA_ACCOUNT_ID and EXTRA_OTP should be used to pass the entered info.
 *
 * Intent ACTION_SELECT_PASSWORD_AND_GENERATE_CERTIFICATE is used when selecting a password and generating a
 * certificate. In the intent the extras EXTRA_MKS_ID, EXTRA_ACCOUNT_ID and EXTRA_PASSWORD should be used to pass
 * the entered info.
 */
open class ActivationIntentService : IntentService(TAG) {

    private val logger = Logger(this, TAG)

    /**
     * A null intent or a null action returns without posting any event, so a screen waiting on the
     * bus hears nothing. An unknown action is only logged.
     */
    public override fun onHandleIntent(intent: Intent?) {
        if (intent != null) {
            val action = intent.action
            if (action != null) {
                when (action) {
                    ACTION_SELECT_AUTHENTICATION_METHOD -> selectAuthenticationMethod(intent)
                    ACTION_INITIATE_ACTIVATION -> activate(intent)
                    ACTION_SELECT_PASSWORD_AND_GENERATE_CERTIFICATE -> {
                        selectPasswordAndGenerateCertificate(intent)
                    }
                    ACTION_AUTHENTICATE_WITH_OTP -> authenticateWithOtp(intent)
                    else -> logger.error(String.format("Unhandled intent: %s", intent))
                }
            }
        }
    }

    /**
     * Called once per backend request, so requests never share a connection. It is open, so a
     * subclass can return another EnrollmentConnection.
     */
    open fun getNewEnrollmentConnection(): EnrollmentConnection {
        return EnrollmentConnectionFactory.create()
    }

    /**
     * Only RestException is caught here. A missing or wrongly typed extra makes the cast in
     * tryActivate throw, and that exception leaves this method without posting any event.
     */
    private fun activate(intent: Intent) {
        try {
            tryActivate(intent)
        } catch (e: RestException) {
            handleActivationException(e)
        }
    }

    /**
     * Any RestException from this step ends as a selection failure with UNKNOWN_ERROR, whatever
     * its HTTP code.
     */
    private fun selectAuthenticationMethod(intent: Intent) {
        try {
            trySelectAuthenticationMethod(intent)
        } catch (e: RestException) {
            handleAuthenticationSelectionException(e)
        }
    }

    private fun authenticateWithOtp(intent: Intent) {
        try {
            tryAuthenticateWithOtp(intent)
        } catch (e: RestException) {
            handleOtpAuthenticationException(e)
        }
    }

    /**
     * The three local failures share one handler, which builds a new EnrollmentRestException. A
     * server-side EnrollmentRestException is instead wrapped as it is, keeping its own details.
     */
    private fun selectPasswordAndGenerateCertificate(intent: Intent) {
        try {
            trySelectPasswordAndGenerateCertificate(intent)
        } catch (e: NoSuchAlgorithmException) {
            handlePasswordSelectionAndCertGenerationException(e)
        } catch (e: CertificateHandler.CannotGenerateCsrException) {
            handlePasswordSelectionAndCertGenerationException(e)
        } catch (e: CertificateHandler.CannotStoreCertificateException) {
            handlePasswordSelectionAndCertGenerationException(e)
        } catch (e: EnrollmentRestException) {
            logger.warning(e.message, e)
            EventBusProvider.post(PasswordSelectionAndCertificateGenerationFailed(CliqGoActivationError(BackendError("Could not set password and generate certificate.", e))))
        }
    }

    /**
     * The activation code extra carries its own mksId, which is passed as a separate argument
     * alongside the whole DTO.
     */
    private fun tryActivate(intent: Intent) {
        val activationCode = intent.getSerializableExtra(EXTRA_ACTIVATION_CODE) as ActivationCodeDto

        val response = getNewEnrollmentConnection().activate(activationCode.mksId, activationCode)

        // A null response posts no event, so neither success nor failure reaches the listeners.
        if (response != null) EventBusProvider.post(ActivationSucceeded(response))
    }

    @Throws(EnrollmentRestException::class)
    private fun trySelectAuthenticationMethod(intent: Intent) {
        // The MKS id and method arrive as Serializable extras. The account id is forced non-null
        // with !!, so a missing extra throws before any request is made.
        val mksId = intent.getSerializableExtra(EXTRA_MKS_ID) as MksId
        val accountId = intent.getStringExtra(EXTRA_ACCOUNT_ID)!!
        val authenticationMethod = intent.getSerializableExtra(EXTRA_AUTHENTICATION_METHOD) as AuthenticationMethod

        // The method goes to the server as its toString() text. Success is posted only if this
        // call returns without throwing.
        getNewEnrollmentConnection().selectAuthenticationMethod(mksId, accountId, authenticationMethod.toString())
        EventBusProvider.post(AuthenticationMethodSelectionSucceeded())
    }

    @Throws(EnrollmentRestException::class)
    private fun tryAuthenticateWithOtp(intent: Intent) {
        val mksId = intent.getSerializableExtra(EXTRA_MKS_ID) as MksId
        val accountId = intent.getStringExtra(EXTRA_ACCOUNT_ID)!!
        val otp = intent.getStringExtra(EXTRA_OTP)!!

        // Success is posted only when the call returns normally. A wrong OTP has to arrive as a
        // RestException so the handler can pick the event from the HTTP code.
        getNewEnrollmentConnection().authenticateWithOtp(mksId, accountId, otp)
        EventBusProvider.post(AuthenticationSucceeded())
    }

    @Throws(NoSuchAlgorithmException::class, CertificateHandler.CannotGenerateCsrException::class, CertificateHandler.CannotStoreCertificateException::class, EnrollmentRestException::class)
    private fun trySelectPasswordAndGenerateCertificate(intent: Intent) {
        val mksId = intent.getSerializableExtra(EXTRA_MKS_ID) as MksId
        // The casts with as String throw if the extra is missing, and that exception is not among
        // those caught by the wrapper.
        val accountId = intent.getStringExtra(EXTRA_ACCOUNT_ID) as String
        val password = intent.getStringExtra(EXTRA_PASSWORD) as String

        // The key pair stays on the device. Only the CSR built from it is sent to the server.
        val keyPair = CertificateHandler.generateKeyPair()
        val csr = CertificateHandler.generateCsr(keyPair)

        val signedCertificate = getSignedCertificateFromServer(mksId, accountId, csr, password)

        // The certificate is stored under the formatted MKS id string and the account id. If
        // storing fails after the server has already signed, the wrapper still posts a failure.
        val mksIdString = MksIdFormatter.parseToString(mksId)
        CertificateHandler.storeCertificate(mksIdString, accountId, keyPair, signedCertificate)

        EventBusProvider.post(PasswordSelectionAndCertificateGenerationSucceeded())
    }

    @Throws(EnrollmentRestException::class)
    private fun getSignedCertificateFromServer(mksId: MksId, accountId: String, csr: String, password: String): String {
        val csrAndPasswordDto = CsrAndPasswordDto(csr, password)
        return getNewEnrollmentConnection().registerCsrAndPassword(mksId, accountId, csrAndPasswordDto)
    }

    /**
     * An EnrollmentRestException becomes ActivationFailed, which also carries its HTTP code. Any
     * other RestException becomes MksDirectoryFailed. For example, a UrlLookupException with
     * NOT_FOUND posts MksDirectoryFailed(MKS_NOT_FOUND), while one with any other code posts
     * MksDirectoryFailed(CONNECTION_ERROR).
     */
    private fun handleActivationException(e: RestException) {
        logger.error(e.message)
        val message = when (e) {
            is EnrollmentRestException -> ActivationFailed(getErrorCode(e), e.httpResponseCode)
            else -> MksDirectoryFailed(getErrorCode(e))
        }
        EventBusProvider.post(message)
    }

    private fun handleAuthenticationSelectionException(e: Exception) {
        // The same code is posted for every exception, so listeners cannot tell causes apart here.
        val errorCode = ErrorCode.UNKNOWN_ERROR
        logger.error(e.message)
        EventBusProvider.post(AuthenticationMethodSelectionFailed(errorCode))
    }

    private fun handleOtpAuthenticationException(e: RestException) {
        // BAD_REQUEST means tries remain, FORBIDDEN means none remain, and PRECONDITION_FAILED
        // means the enrollment step timed out or came out of order. Any other code is logged and
        // posts AuthenticationFailed so the waiting screen learns the request ended.
        when (e.httpResponseCode) {
            HttpResponseCode.BAD_REQUEST -> {
                logger.warning("Wrong OTP. Still tries left.", e)
                EventBusProvider.post(AuthenticationFailed())
            }
            HttpResponseCode.FORBIDDEN -> {
                logger.warning("Wrong OTP. No tries left.", e)
                EventBusProvider.post(AuthenticationFailedPermanently())
            }
            HttpResponseCode.PRECONDITION_FAILED -> {
                logger.warning("Enrollment precondition failed (timeout or request out of order).", e)
                EventBusProvider.post(ActivationPreconditionFailed())
            }
            else -> {
                logger.error(e.message)
                EventBusProvider.post(AuthenticationFailed())
            }
        }
    }

    private fun handlePasswordSelectionAndCertGenerationException(e: Exception) {
        logger.error(e.message)
        // Local exceptions may have a null message. For example, a NoSuchAlgorithmException
        // without a message yields a BackendError whose text and wrapped exception both read
        // "Unknown error.".
        val errorMessage = e.message ?: "Unknown error."
        // The HTTP code for the synthetic EnrollmentRestException comes from
        // HttpResponseCode.fromException applied to the local exception.
        EventBusProvider.post(PasswordSelectionAndCertificateGenerationFailed(CliqGoActivationError(BackendError(errorMessage, EnrollmentRestException(errorMessage, HttpResponseCode.fromException(e))))))
    }

    companion object {

        /**
         * Names both the IntentService worker thread, through the constructor, and the logger tag.
         */
        const val TAG = "ActivationIntentService"

        /**
         * onHandleIntent matches actions against these exact strings, so senders must use the
         * constants rather than literals typed by hand.
         */
        const val ACTION_SELECT_AUTHENTICATION_METHOD = "ActivationIntentService.ACTION_SELECT_AUTHENTICATION_METHOD"
        const val ACTION_INITIATE_ACTIVATION = "ActivationIntentService.ACTION_ACTIVATE"
        const val ACTION_SELECT_PASSWORD_AND_GENERATE_CERTIFICATE = "ActivationIntentService.ACTION_SELECT_PASSWORD_AND_GENERATE_CERTIFICATE"
        const val ACTION_AUTHENTICATE_WITH_OTP = "ActivationIntentService.ACTION_AUTHENTICATE_WITH_OTP"

        /**
         * The keys read by the three steps after activation. The MKS id must be put as a
         * Serializable MksId, and the account id as a String.
         */
        const val EXTRA_MKS_ID = "ActivationIntentService.EXTRA_MKS_ID"
        const val EXTRA_ACCOUNT_ID = "ActivationIntentService.EXTRA_ACCOUNT_ID"
        const val EXTRA_PASSWORD = ".EXTRA_PASSWORD"
        const val EXTRA_AUTHENTICATION_METHOD = "ActivationIntentService.EXTRA_AUTHENTICATION_METHOD"
        const val EXTRA_OTP = "ActivationIntentService.EXTRA_OTP"
        const val EXTRA_ACTIVATION_CODE = "ActivationIntentService.EXTRA_ACTIVATION_CODE"

        /**
         * Only a UrlLookupException with NOT_FOUND maps to MKS_NOT_FOUND. Every other case,
         * including any other code or another RestException type, maps to CONNECTION_ERROR.
         */
        private fun getErrorCode(backendException: RestException): ErrorCode {
            return if (backendException is UrlLookupException && backendException.httpResponseCode == HttpResponseCode.NOT_FOUND) {
                ErrorCode.MKS_NOT_FOUND
            } else {
                ErrorCode.CONNECTION_ERROR
            }
        }
    }
}
