/*
 * Handles login and logout requests on the IntentService worker thread, one intent at a time, and
 * reports every outcome by posting events to EventBusProvider rather than returning values. A
 * login-init intent clears cached data, sets the MKS id, installs the client certificate, checks
 * version compatibility and fetches the account's systems. With exactly one system it logs in at
 * once; otherwise it posts LoginRequestSystemSelection, and a later select-system intent logs into
 * the chosen system. Failures deep in the helpers travel up as ErrorEventException carrying the
 * event to post. Logout always ends locally, even if the server call fails, and then restarts
 * LoginActivity in a fresh task.
 */
package com.assaabloy.stg.cliq.go.android.main.login.services

import android.app.IntentService
import android.content.Context
import android.content.Intent
import android.os.IBinder
import app.cache.CliqCache
import app.key.MksId
import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.backend.administration.CwmConnectionFactory
import com.assaabloy.stg.cliq.go.android.backend.administration.CwmSslCertificateHandler
import com.assaabloy.stg.cliq.go.android.clear
import com.assaabloy.stg.cliq.go.android.dataprovider.CylinderRepository
import com.assaabloy.stg.cliq.go.android.dataprovider.DataProviderException
import com.assaabloy.stg.cliq.go.android.dataprovider.ErrorCode
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepository
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository
import com.assaabloy.stg.cliq.go.android.dataprovider.UserSessionManager
import com.assaabloy.stg.cliq.go.android.dataprovider.UserSessionManagerFactory
import com.assaabloy.stg.cliq.go.android.domain.AuthorizationSystemDto
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.domain.session.SystemAndPasswordDto
import com.assaabloy.stg.cliq.go.android.main.certificates.CertificateAliasDoesNotExistException
import com.assaabloy.stg.cliq.go.android.main.certificates.CertificateHandler
import com.assaabloy.stg.cliq.go.android.main.login.LoginActivity
import com.assaabloy.stg.cliq.go.android.main.login.messages.LoginFailed
import com.assaabloy.stg.cliq.go.android.main.login.messages.LoginRequestSystemSelection
import com.assaabloy.stg.cliq.go.android.main.login.messages.LoginSucceeded
import com.assaabloy.stg.cliq.go.android.main.login.messages.LogoutSucceeded
import com.assaabloy.stg.cliq.go.android.main.login.messages.VersionCheckFailed
import com.assaabloy.stg.cliq.go.android.session.SessionInfo
import com.assaabloy.stg.cliq.go.android.session.SessionInformationSingleton
import java.io.Serializable
import java.util.Date
import java.util.TimeZone

/**
 * Manages [UserSessionManager].
 */
class LoginService : IntentService(TAG) {

    /**
     * Lets nested helpers abort with the exact event the caller should post, either
     * VersionCheckFailed or LoginFailed. The top-level handlers in initLogin and selectSystem
     * catch it and post its errorEvent. The second constructor keeps the underlying
     * DataProviderException as the cause for logging.
     */
    class ErrorEventException : Exception {

        val errorEvent: Serializable

        constructor(errorEvent: Serializable) : super() {
            this.errorEvent = errorEvent
        }

        constructor(errorEvent: Serializable, cause: Throwable) : super(cause) {
            this.errorEvent = errorEvent
        }

        companion object {

            private const val serialVersionUID = 9070797104922032338L
        }
    }

    private val logger = Logger(this, TAG)

    private val keyRepository: Repository<KeyDto> = KeyRepository

    private val cylinderRepository: Repository<CylinderDto> = CylinderRepository

    /**
     * Created once per service instance and shared by version check, system lookup, login and
     * logout.
     */
    private val userSessionManager: UserSessionManager = UserSessionManagerFactory.create()

    /**
     * Runs first in initLogin, before any server call, so nothing cached from an earlier session
     * is reused.
     */
    private fun clearCaches() {
        keyRepository.clear()
        cylinderRepository.clear()
        userSessionManager.clearSystemsCache()
    }

    /**
     * The version check comes first. A false result throws VersionCheckFailed without fetching
     * systems. A DataProviderException from either call becomes LoginFailed with that exception's
     * errorCode.
     */
    @Throws(ErrorEventException::class)
    private fun getAvailableSystems(): List<AuthorizationSystemDto> {

        try {
            if (userSessionManager.checkVersionCompatibility()) {
                return userSessionManager.getSystemsForAccount()
            } else {
                throw ErrorEventException(VersionCheckFailed)
            }
        } catch (e: DataProviderException) {
            throw ErrorEventException(LoginFailed(e.errorCode), e)
        }
    }

    private fun initLogin(intent: Intent) {
        // Every extra here must be present. A missing one makes these casts throw.
        // createActionLoginInitIntent sets all four.
        val keyStoreAlias = intent.getStringExtra(EXTRA_KEYSTORE_ALIAS) as String
        val mksId = intent.getSerializableExtra(EXTRA_MKS_ID) as MksId
        val password = intent.getStringExtra(EXTRA_PASSWORD) as String
        val lastvalidActivationDate = intent.getSerializableExtra(EXTRA_LAST_VALID_ACTIVATION_DATE) as Date
        initLogin(keyStoreAlias, mksId, password, lastvalidActivationDate)
    }

    /**
     * Success posts nothing here, because selectSystem has already posted LoginSucceeded or
     * LoginRequestSystemSelection. Only the failure event is posted at this level.
     */
    private fun initLogin(
        keyStoreAlias: String,
        mksId: MksId,
        password: String,
        lastvalidActivationDate: Date
    ) {

        clearCaches()

        val cwmConnectionFactory = CwmConnectionFactory.create()
        // Set before the certificate is installed and before any server request in selectSystem.
        cwmConnectionFactory.setLatestMksId(mksId)

        // Evaluates to null on success. Otherwise it evaluates to the event to post: the
        // exception's own event, or LoginFailed(UNKNOWN_ERROR) when the keystore alias has no
        // certificate.
        val errorEvent: Serializable? = try {
            setUpCertificate(keyStoreAlias)
            selectSystem(lastvalidActivationDate, password)
            null
        } catch (e: ErrorEventException) {
            logger.error("Login failed", e)
            e.errorEvent
        } catch (e: CertificateAliasDoesNotExistException) {
            logger.assertion("User certificate does not exist!", e)
            LoginFailed(ErrorCode.UNKNOWN_ERROR)
        }

        if (errorEvent != null) {
            EventBusProvider.post(errorEvent)
        }
    }

    @Throws(ErrorEventException::class)
    private fun loginSelectedSystem(
        authorizationSystem: AuthorizationSystemDto,
        lastvalidActivationDate: Date,
        password: String
    ) {
        val authorizationSystemId = authorizationSystem.id

        try {
            // The credentials pair the system id, converted with toString, with the password. A
            // DataProviderException from the server becomes LoginFailed carrying its errorCode.
            userSessionManager.login(authorizationSystem, SystemAndPasswordDto(authorizationSystemId.toString(), password))
        } catch (e: DataProviderException) {
            throw ErrorEventException(LoginFailed(e.errorCode), e)
        }

        // Runs only after a successful login and before LoginSucceeded is posted, so
        // SessionInformationSingleton is initialized by the time listeners react.
        updateSessionInformation(authorizationSystem, lastvalidActivationDate)
        logger.debug(String.format("Logged in. System: %s", authorizationSystem))
        EventBusProvider.post(LoginSucceeded())
    }

    private fun logout(intent: Intent) {
        try {
            // A server-side logout failure is only logged; the local session is still torn down
            // below.
            userSessionManager.logout()
        } catch (e: DataProviderException) {
            logger.warning("Could not log out on server.", e)
        }

        SessionInformationSingleton.getInstance().deinitialize()

        // Defaults to false, so the SDK cache survives unless the caller asked for a reset.
        if (intent.getBooleanExtra(EXTRA_LOGOUT_RESET_CACHE, false)) {
            logger.debug("Will now clear SDK cache...")
            CliqCache.getInstance().clear()
        }

        EventBusProvider.post(LogoutSucceeded())

        restartApp()
    }

    private fun restartApp() {
        val intent = Intent(this@LoginService, LoginActivity::class.java)
        // NEW_TASK is required because a Service is not an Activity context. Together with
        // CLEAR_TASK it discards the existing task, so LoginActivity becomes its only activity.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
    }

    private fun selectSystem(intent: Intent) {
        // Reads the extras that createActionLoginSelectSystem sets; a missing extra makes the cast
        // throw.
        val authorizationSystem = intent.getSerializableExtra(EXTRA_AUTHORIZATION_SYSTEM) as AuthorizationSystemDto
        val lastvalidActivationDate = intent.getSerializableExtra(EXTRA_LAST_VALID_ACTIVATION_DATE) as Date
        val password = intent.getStringExtra(EXTRA_PASSWORD) as String
        selectSystem(authorizationSystem, lastvalidActivationDate, password)
    }

    private fun selectSystem(
        authorizationSystem: AuthorizationSystemDto,
        lastValidActivationDate: Date,
        password: String
    ) {
        // Serves as the top-level handler for the select-system action. Any failure is logged and
        // its event posted instead of propagating.
        try {
            loginSelectedSystem(authorizationSystem, lastValidActivationDate, password)
        } catch (e: ErrorEventException) {
            logger.error("Login failed", e)
            EventBusProvider.post(e.errorEvent)
        }
    }

    @Throws(ErrorEventException::class)
    private fun selectSystem(
        lastValidActivationDate: Date,
        password: String
    ) {
        val authorizationSystems = getAvailableSystems()

        // Logs in directly only when exactly one system is returned. In every other case it posts
        // the list together with the password.
        if (authorizationSystems.size == 1) {
            loginSelectedSystem(authorizationSystems[0], lastValidActivationDate, password)
        } else {
            EventBusProvider.post(LoginRequestSystemSelection(authorizationSystems, password))
        }
    }

    @Throws(CertificateAliasDoesNotExistException::class)
    private fun setUpCertificate(keyStoreAlias: String) {
        val certificateHandler = CertificateHandler
        val userCertificate = certificateHandler.getCertificate(keyStoreAlias)
        val privateKey = certificateHandler.getKey(keyStoreAlias)
        CwmSslCertificateHandler.getInstance().setCredential(userCertificate, privateKey)
    }

    override fun onBind(intent: Intent): IBinder? {
        // We don't provide binding, so return null
        return null
    }

    public override fun onHandleIntent(intent: Intent?) {
        logger.debug(String.format("onHandleIntent(intent[%s]", intent))
        // Intents without an action are ignored, and so are unknown actions, which match no branch
        // below.
        if (intent == null || intent.getAction() == null) {
            return
        }

        when (intent.getAction()) {
            ACTION_LOGOUT -> logout(intent)
            ACTION_LOGIN_SELECT_SYSTEM -> selectSystem(intent)
            ACTION_LOGIN_INIT -> initLogin(intent)
        }
    }

    /**
     * Action and extra keys are prefixed with TAG; ACTION_LOGOUT, for example, is
     * "LoginService.LOGOUT".
     */
    companion object {

        const val TAG = "LoginService"

        const val ACTION_LOGIN_INIT = "$TAG.LOGIN_INIT"

        const val ACTION_LOGIN_SELECT_SYSTEM = "$TAG.LOGIN_SELECT_SYSTEM"

        const val ACTION_LOGOUT = "$TAG.LOGOUT"

        const val EXTRA_AUTHORIZATION_SYSTEM = "$TAG.EXTRA_AUTHORIZATION_SYSTEM"

        const val EXTRA_KEYSTORE_ALIAS = "$TAG.EXTRA_KEYSTORE_ALIAS"

        const val EXTRA_LOGOUT_RESET_CACHE = "$TAG.EXTRA_LOGOUT_RESET_CACHE"

        const val EXTRA_PASSWORD = "$TAG.EXTRA_PASSWORD"

        const val EXTRA_MKS_ID = "$TAG.EXTRA_MKS_ID"

        const val EXTRA_LAST_VALID_ACTIVATION_DATE = "$TAG.EXTRA_LAST_VALID_ACTIVATION_DATE"

        private fun updateSessionInformation(
            authorizationSystem: AuthorizationSystemDto,
            lastValidActivationDate: Date
        ) {
            SessionInformationSingleton.getInstance().initialize(
                SessionInfo(
                    TimeZone.getTimeZone(authorizationSystem.timeZone),
                    authorizationSystem.displayName,
                    authorizationSystem.aaCode,
                    authorizationSystem.mksName,
                    lastValidActivationDate
                )
            )
        }

        /**
         * The context is used only to start the service; the intent itself is built from
         * AppContext.
         */
        fun requestLogout(context: Context, resetSdkCache: Boolean = false) {
            context.startService(LoginServiceIntentFactory.createActionLogout(resetSdkCache))
        }
    }
}
