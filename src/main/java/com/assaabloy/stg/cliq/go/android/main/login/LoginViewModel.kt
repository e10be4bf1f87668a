/*
 * Drives the login screen by choosing a default certificate and publishing what the view should
 * show. The certificate is the last-selected alias kept in LoginConfig, or otherwise any
 * certificate in the keystore, and it is classed as missing, expired, about to expire or valid,
 * with the result posted to viewState. Login outcomes arrive as event-bus messages on the main
 * thread and become dialogState or viewState values. Events are only received between
 * registerListeners and unregisterListeners, and setSelectedCertificate keeps the in-memory
 * selection and the stored alias in step.
 */
package com.assaabloy.stg.cliq.go.android.main.login

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.dataprovider.ErrorCode
import com.assaabloy.stg.cliq.go.android.domain.AuthorizationSystemDto
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.certificates.CertificateAliasDoesNotExistException
import com.assaabloy.stg.cliq.go.android.main.certificates.CertificateHandler
import com.assaabloy.stg.cliq.go.android.main.login.certificate.CertificateEntry
import com.assaabloy.stg.cliq.go.android.main.login.messages.LoginFailed
import com.assaabloy.stg.cliq.go.android.main.login.messages.LoginRequestSystemSelection
import com.assaabloy.stg.cliq.go.android.main.login.messages.LoginSucceeded
import com.assaabloy.stg.cliq.go.android.main.login.messages.MksDirectoryLoadFailed
import com.assaabloy.stg.cliq.go.android.main.login.messages.VersionCheckFailed
import com.assaabloy.stg.cliq.go.android.main.util.ActivationUtil

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class LoginViewModel : ViewModel() {

    private val logger = Logger(this, "LoginFragment")

    private val loginConfig = LoginConfig()

    private val _dialogState = MutableLiveData<DialogState>()
    private val _viewState = MutableLiveData<ViewState>()

    /**
     * Null until toggleEnrollmentOrLogin finds a default certificate or a caller sets one through
     * setSelectedCertificate, which also persists its alias.
     */
    private var selectedCertificate: CertificateEntry? = null

    val dialogState: LiveData<DialogState> = _dialogState
    val viewState: LiveData<ViewState> = _viewState

    private val anyCertificateEntry: CertificateEntry
        get() {
            // Takes the first entry in whatever iteration order the returned map has; next()
            // throws NoSuchElementException on an empty map, so this getter is only read after
            // hasAnyCertificate returned true.
            val entry = CertificateHandler.getAllCertificates().entries.iterator().next()
            return CertificateEntry.createFrom(entry.key, entry.value)
        }

    /**
     * Loads certificate from preferences or if missing or invalid when trying to fetch the
     * associated certificate, simply returns any certificate available in the keystore.
     *
     * @return A reference to an existing non-null certificate or null (if none available).
     */
    private val defaultCertificateIfExists: CertificateEntry?
        get() {
            logger.debug("getDefaultCertificateIfExists()")
            // When the keystore holds no certificate, neither the stored alias nor the fallback is
            // consulted and the getter yields null.
            if (CertificateHandler.hasAnyCertificate()) {
                val alias = loginConfig.getLastSelected()

                // With no stored alias there is nothing to look up, so control falls through to
                // the any-certificate fallback.
                if (alias == null) {
                    logger.debug("Retrieving the first available certificate...")
                } else {
                    try {
                        val certificate = CertificateHandler.getCertificate(alias)
                        logger.debug("Last selected certificate still exists. Returning it...")
                        return CertificateEntry.createFrom(alias, certificate)
                    } catch (e: CertificateAliasDoesNotExistException) {
                        logger.verbose("Could not load certificate with alias: $alias",e)
                        logger.debug("Last selected certificate no longer exists. Deleting from preferences...")
                        // Dropping the stale alias stops later calls from retrying it; the
                        // fallback below then supplies a certificate, and toggleEnrollmentOrLogin
                        // stores that one's alias in its place.
                        loginConfig.removeLastSelected()
                    }
                }

                // Retrieve any available certificate as default
                return anyCertificateEntry
            }

            return null
        }

    fun getSelectedCertificate(): CertificateEntry? {
        return selectedCertificate
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LoginFailed) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        // Only CONNECTION_ERROR gets a specific message; every other error code, including unknown
        // ones, maps to the general login error.
        val errorStringId = when (event.errorCode) {
            ErrorCode.CONNECTION_ERROR -> R.string.com_error_connection
            else -> R.string.login_error_general
        }
        // postValue hands the value to the main thread later, so if several values are posted
        // before delivery, observers see only the latest.
        _dialogState.postValue(DialogState.Error(errorStringId))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LoginRequestSystemSelection) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        // The list is copied with toList, and the password travels with the dialog state along
        // with the systems to choose from.
        _dialogState.postValue(DialogState.SelectSystem(event.authorizationSystems.toList(), event.password))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: LoginSucceeded) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        _viewState.postValue(ViewState.Finished)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: MksDirectoryLoadFailed) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        _dialogState.postValue(DialogState.Error(R.string.com_error_connection))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: VersionCheckFailed) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        _dialogState.postValue(DialogState.VersionError)
    }

    fun registerListeners() {
        EventBusProvider.register(this)
    }

    fun setSelectedCertificate(value: CertificateEntry?) {
        selectedCertificate = value
        // The argument must be non-null; storing its alias makes defaultCertificateIfExists prefer
        // this certificate on the next call.
        loginConfig.setLastSelected(value!!.keyStoreAlias)
    }

    fun toggleEnrollmentOrLogin() {
        // Read once into a local because each access to the property queries the keystore and
        // preferences again.
        val defaultCertificate = defaultCertificateIfExists
        if (defaultCertificate == null) {
            _viewState.postValue(ViewState.NoCertificate)
        } else {
            // The default becomes the selection and its alias is persisted, even when it later
            // turns out to be expired.
            setSelectedCertificate(defaultCertificate)

            val expiredDate = defaultCertificate.lastValidDate

            // Expiry is checked first, so an expired certificate yields CertificateExpired and
            // never reaches the about-to-expire test.
            if (ActivationUtil.isActivationExpired(expiredDate)) {
                _viewState.postValue(ViewState.CertificateExpired)
            } else {
                // Update view with the necessary stuff
                _viewState.postValue(
                    if (ActivationUtil.isActivationAboutToExpire(expiredDate)) {
                        ViewState.CertificateAboutToExpire(defaultCertificate)
                    } else ViewState.CertificateValid(defaultCertificate)
                )
            }
        }
    }

    fun unregisterListeners() {
        EventBusProvider.unregister(this)
    }

    /**
     * One-off dialogs raised by the login event handlers.
     */
    sealed class DialogState {
        data class Error(val errorResId: Int) : DialogState()
        object VersionError : DialogState()
        data class SelectSystem(
            val authorizationSystems: List<AuthorizationSystemDto>,
            val password: String
        ) : DialogState()
    }

    /**
     * Screen states: the first four come from toggleEnrollmentOrLogin, and Finished comes from
     * LoginSucceeded.
     */
    sealed class ViewState {
        object NoCertificate : ViewState()
        data class CertificateValid(val certificate: CertificateEntry) : ViewState()
        data class CertificateAboutToExpire(val certificate: CertificateEntry) : ViewState()
        object CertificateExpired : ViewState()
        object Finished : ViewState()
    }

}
