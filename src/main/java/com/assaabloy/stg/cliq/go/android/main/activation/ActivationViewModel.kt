/*
 * Holds the state of a step-by-step account activation flow: activation code entry, choice of
 * authentication method, one-time-password check, and password selection. Results arrive as
 * EventBus events, delivered on the main thread once registerEventBusListener has been called.
 * Each handler turns one event into a value on one of four LiveData streams, each typed by its own
 * sealed state class. The lateinit fields are shared flow data: callers assign most of them, and
 * the ActivationSucceeded handler fills the rest. activationCode must be assigned before that
 * event arrives.
 */
package com.assaabloy.stg.cliq.go.android.main.activation

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import app.key.MksId
import com.assaabloy.stg.cliq.android.common.util.ContextProvider

import client.backend.HttpResponseCode

import com.assaabloy.stg.cliq.go.android.CliqGoErrorFormatter
import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.dataprovider.ErrorCode
import com.assaabloy.stg.cliq.go.android.domain.enrollment.ActivationCodeDto
import com.assaabloy.stg.cliq.go.android.errors.ErrorMessageCreator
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

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class ActivationViewModel : ViewModel() {

    /**
     * Must be assigned before ActivationSucceeded is handled, because that handler reads its
     * mksId; reading an unassigned lateinit throws UninitializedPropertyAccessException.
     */
    lateinit var activationCode: ActivationCodeDto
    lateinit var mksId: MksId
    lateinit var accountId: String
    /**
     * Only ever read here through isOtpValidFormat, which checks that it has been assigned first.
     */
    lateinit var authenticationOtp: String
    /**
     * Written only by the ActivationSucceeded handler, which leaves out method strings that
     * AuthenticationMethod.fromString does not recognise.
     */
    lateinit var availableAuthenticationMethods: Set<AuthenticationMethod>
    lateinit var selectedAuthenticationMethod: AuthenticationMethod

    /**
     * Each stream is a private MutableLiveData exposed as read-only LiveData, so only this class's
     * event handlers can push new states.
     */
    private val _activationCodeViewState: MutableLiveData<ActivationCodeViewState> =
        MutableLiveData()
    val activationCodeViewState: LiveData<ActivationCodeViewState> = _activationCodeViewState

    private val _authenticationMethodSelectionViewState: MutableLiveData<AuthenticationMethodSelectionViewState> =
        MutableLiveData()
    val authenticationMethodSelectionViewState: LiveData<AuthenticationMethodSelectionViewState> =
        _authenticationMethodSelectionViewState

    private val _authenticationViewState: MutableLiveData<AuthenticationViewState> =
        MutableLiveData()
    val authenticationViewState: LiveData<AuthenticationViewState> = _authenticationViewState

    private val _passwordSelectionViewState: MutableLiveData<PasswordSelectionViewState> =
        MutableLiveData()
    val passwordSelectionViewState: LiveData<PasswordSelectionViewState> =
        _passwordSelectionViewState

    // ---------------------------------------------------------------------------------------------
    // help methods

    fun isAuthenticationMethodSelected() = ::selectedAuthenticationMethod.isInitialized

    /**
     * Checks only that an OTP was entered: an unassigned or empty value gives false, and any other
     * value gives true. For example, " " passes because nothing is trimmed.
     */
    fun isOtpValidFormat() =
        when {
            // This guard must come first, because calling isEmpty on an unassigned lateinit would
            // throw.
            !::authenticationOtp.isInitialized -> false
            authenticationOtp.isEmpty() -> false
            else -> true
        }

    // ---------------------------------------------------------------------------------------------
    // event listeners

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ActivationFailed) {
        // The HTTP response code is passed on here, while the MksDirectoryFailed handler reports
        // the same state type with null.
        _activationCodeViewState.value =
            ActivationCodeViewState.Error(event.errorCode, event.httpResponseCode)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ActivationPreconditionFailed) {
        // A failed precondition is reported on the authentication stream as fatal, not on the
        // activation code stream.
        _authenticationViewState.value =
            AuthenticationViewState.FatalError(R.string.enrolment_error_invalid_state)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: ActivationSucceeded) {
        with(event.response) {
            // The label is needed because inside with(event.response) an unqualified accountId
            // refers to the response. The label makes the assignment land on the view model
            // instead.
            this@ActivationViewModel.accountId = this.accountId
            // The MKS id is taken from the activationCode assigned earlier, not from the response.
            mksId = activationCode.mksId
            val astMethods = ArrayList<AuthenticationMethod>()
            authenticationMethods.forEach {
                // Unrecognised strings map to null and are skipped. For example, a response with
                // two method strings, one of them unknown, yields a one-element list.
                AuthenticationMethod.fromString(it)?.let { type ->
                    astMethods.add(
                        type
                    )
                }
            }
            // The set drops duplicates, while the Success state below receives the list with its
            // order and any duplicates kept.
            availableAuthenticationMethods = astMethods.toSet()

            // The state is posted last, so observers reacting to Success can already read
            // accountId, mksId and availableAuthenticationMethods.
            _activationCodeViewState.value = ActivationCodeViewState.Success(
                this@ActivationViewModel.accountId,
                mksId,
                astMethods
            )

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AuthenticationFailed) {
        // A wrong OTP is a retryable Error, unlike the FatalError posted when no tries are left.
        _authenticationViewState.value =
            AuthenticationViewState.Error(R.string.enrolment_otp_error_invalid)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AuthenticationFailedPermanently) {
        _authenticationViewState.value =
            AuthenticationViewState.FatalError(R.string.enrolment_otp_error_no_tries_left)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AuthenticationMethodSelectionFailed) {
        _authenticationMethodSelectionViewState.value =
            AuthenticationMethodSelectionViewState.Error(event.errorCode)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AuthenticationMethodSelectionSucceeded) {
        _authenticationMethodSelectionViewState.value =
            AuthenticationMethodSelectionViewState.Success
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: AuthenticationSucceeded) {
        _authenticationViewState.value = AuthenticationViewState.Success
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MksDirectoryFailed) {
        _activationCodeViewState.value =
            ActivationCodeViewState.Error(event.errorCode, null)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PasswordSelectionAndCertificateGenerationFailed) {

        val errorMessage: String
        // A BAD_REQUEST response always shows the fixed certificate message. Every other code gets
        // a message built from the endpoint and the response code.
        if (event.activationError.backendError.httpResponseCode == HttpResponseCode.BAD_REQUEST) {
            errorMessage =
                ContextProvider.getString(
                    R.string.enrolment_enter_password_error_certificate
                )
        } else {
            errorMessage =
                ErrorMessageCreator().getErrorMessage(
                    event.activationError.backendError.endpoint,
                    event.activationError.backendError.httpResponseCode
                )
        }

        // The readable message goes out together with a code string that CliqGoErrorFormatter
        // builds from the same error.
        _passwordSelectionViewState.value =
            PasswordSelectionViewState.Error(
                errorMessage,
                CliqGoErrorFormatter.simpleFormat(
                    event.activationError
                )
            )
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: PasswordSelectionAndCertificateGenerationSucceeded) {
        _passwordSelectionViewState.value = PasswordSelectionViewState.Success
    }

    // ---------------------------------------------------------------------------------------------
    // register methods

    fun registerEventBusListener() {
        // Handlers receive events only while registered, so this must run before the activation
        // steps post their results.
        EventBusProvider.register(this)
    }

    fun unregisterEventBusListener() {
        // Pairs with registerEventBusListener; after this call, no further events reach the
        // handlers or change the LiveData states.
        EventBusProvider.unregister(this)
    }

    // ---------------------------------------------------------------------------------------------
    // state classes

    sealed class ActivationCodeViewState {
        /**
         * Carries the unfiltered-for-duplicates list of recognised methods, not the set stored in
         * availableAuthenticationMethods.
         */
        data class Success(
            val accountId: String,
            val mksId: MksId,
            val authenticationMethods: ArrayList<AuthenticationMethod>
        ) : ActivationCodeViewState()

        data class Error(
            val errorCode: ErrorCode,
            val httpResponseCode: HttpResponseCode?
        ) : ActivationCodeViewState()
    }

    sealed class AuthenticationMethodSelectionViewState {
        /**
         * Carries no data; observers only need to know that the step succeeded.
         */
        object Success : AuthenticationMethodSelectionViewState()
        data class Error(
            val errorCode: ErrorCode
        ) : AuthenticationMethodSelectionViewState()
    }

    /**
     * Error and FatalError both carry a string resource id. The type alone tells the screen
     * whether the user may retry.
     */
    sealed class AuthenticationViewState {
        object Success : AuthenticationViewState()
        data class Error(
            val errorMessageResId: Int
        ) : AuthenticationViewState()

        data class FatalError(
            val errorMessageResId: Int
        ) : AuthenticationViewState()
    }

    sealed class PasswordSelectionViewState {
        object Success : PasswordSelectionViewState()

        /**
         * errorMessage is text ready for display, and errorCode is the formatted error string
         * shown alongside it.
         */
        data class Error(
            val errorMessage: String,
            val errorCode: String
        ) : PasswordSelectionViewState()
    }
}
