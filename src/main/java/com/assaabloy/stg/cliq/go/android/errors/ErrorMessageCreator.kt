/*
 * Turns failures into user-facing text from string resources. An ErrorCode is mapped to a resource
 * id by getExplanationResourceId, while an Endpoint plus an HttpResponseCode goes to a
 * per-endpoint when table. An unmapped ErrorCode is logged as a warning and raised as the private
 * UntranslatedErrorException. The public ErrorCode methods catch it, log at debug and return a
 * generic string from the passed Context. Other strings are read through ContextProvider.
 */
package com.assaabloy.stg.cliq.go.android.errors

import android.content.Context
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.dataprovider.ErrorCode
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import client.backend.Endpoint
import client.backend.HttpResponseCode
import com.assaabloy.stg.cliq.android.common.util.ContextProvider

class ErrorMessageCreator {
    private val logger = Logger(this, TAG)

    /**
     * The saving-failed text and the explanation are joined by a space; for example, UNAUTHORIZED
     * gives "<saving failed> <session expired>". An untranslated code yields only the
     * saving-failed text.
     */
    fun getEditErrorMessage(context: Context, errorCode: ErrorCode): String {
        return try {
            ContextProvider.getString(R.string.generic_saving_failed) + " " + ContextProvider.getString(getExplanationResourceId(errorCode))
        } catch (e: UntranslatedErrorException) {
            logger.debug("Error code is not translated", e)
            context.getString(R.string.generic_saving_failed)
        }
    }

    /**
     * Same lookup without the prefix; an untranslated code falls back to the unknown-error text.
     */
    fun getErrorMessage(context: Context, errorCode: ErrorCode): String {
        return try {
            context.getString(getExplanationResourceId(errorCode))
        } catch (e: UntranslatedErrorException) {
            logger.debug("Error code is not translated", e)
            context.getString(R.string.generic_error_unknown)
        }
    }

    /**
     * UNKNOWN_HOST joins the network error and the not-connected hint with two CRLFs, giving a
     * blank line between them. SSL handshake and socket timeout give the network error alone.
     * Every other code gives the unknown-error text plus a period.
     */
    private fun getCwmErrorMessage(httpResponseCode: HttpResponseCode): String {
        return when (httpResponseCode) {
            HttpResponseCode.UNAUTHORIZED -> ContextProvider.getString(R.string.login_session_expired)
            HttpResponseCode.UNKNOWN_HOST -> ContextProvider.getString(R.string.error_network) + "\r\n\r\n" + ContextProvider.getString(R.string.error_network_not_connected)
            HttpResponseCode.SSL_HANDSHAKE,
            HttpResponseCode.SOCKET_TIMEOUT -> ContextProvider.getString(R.string.error_network)
            else -> ContextProvider.getString(R.string.generic_error_unknown) + '.'
        }
    }

    /**
     * Like the CWM table, except NOT_FOUND reports that the system does not exist and UNAUTHORIZED
     * falls to the unknown case.
     */
    private fun getDirectoryServiceErrorMessage(httpResponseCode: HttpResponseCode): String {
        return when (httpResponseCode) {
            HttpResponseCode.NOT_FOUND -> ContextProvider.getString(R.string.error_mks_does_not_exist)
            HttpResponseCode.UNKNOWN_HOST -> ContextProvider.getString(R.string.error_network) + "\r\n\r\n" + ContextProvider.getString(R.string.error_network_not_connected)
            HttpResponseCode.SSL_HANDSHAKE,
            HttpResponseCode.SOCKET_TIMEOUT -> ContextProvider.getString(R.string.error_network)
            else -> ContextProvider.getString(R.string.generic_error_unknown) + '.'
        }
    }

    /**
     * Adds PRECONDITION_FAILED, mapped to the invalid-enrolment-state text, to the
     * directory-service cases.
     */
    private fun getEnrolmentErrorMessage(httpResponseCode: HttpResponseCode): String {
        return when (httpResponseCode) {
            HttpResponseCode.NOT_FOUND -> ContextProvider.getString(R.string.error_mks_does_not_exist)
            HttpResponseCode.PRECONDITION_FAILED -> ContextProvider.getString(R.string.enrolment_error_invalid_state)
            HttpResponseCode.UNKNOWN_HOST -> ContextProvider.getString(R.string.error_network) + "\r\n\r\n" + ContextProvider.getString(R.string.error_network_not_connected)
            HttpResponseCode.SSL_HANDSHAKE,
            HttpResponseCode.SOCKET_TIMEOUT -> ContextProvider.getString(R.string.error_network)
            else -> ContextProvider.getString(R.string.generic_error_unknown) + '.'
        }
    }

    /**
     * NOT_FOUND, REQUEST_TIMEOUT and COMMON_KEY_ERROR all map to the same retry-key-update text,
     * and OVERRIDE_URL_FAILED has its own text.
     */
    private fun getRemoteErrorMessage(httpResponseCode: HttpResponseCode): String {
        return when (httpResponseCode) {
            HttpResponseCode.NOT_FOUND,
            HttpResponseCode.REQUEST_TIMEOUT,
            HttpResponseCode.COMMON_KEY_ERROR -> ContextProvider.getString(R.string.error_key_update_should_retry)

            HttpResponseCode.UNKNOWN_HOST -> ContextProvider.getString(R.string.error_network) + "\r\n\r\n" + ContextProvider.getString(R.string.error_network_not_connected)
            HttpResponseCode.SSL_HANDSHAKE,
            HttpResponseCode.SOCKET_TIMEOUT -> ContextProvider.getString(R.string.error_network)
            HttpResponseCode.OVERRIDE_URL_FAILED -> ContextProvider.getString(R.string.error_overridden_url_failed)
            else -> ContextProvider.getString(R.string.generic_error_unknown) + '.'
        }
    }

    /**
     * Endpoints outside these four get the unknown-error text without the trailing period that the
     * per-endpoint fallbacks add.
     */
    fun getErrorMessage(serverEndpoint: Endpoint, httpResponseCode: HttpResponseCode): String {
        return when (serverEndpoint) {
            Endpoint.CWM -> getCwmErrorMessage(httpResponseCode)
            Endpoint.URL_LOOKUP -> getDirectoryServiceErrorMessage(httpResponseCode)
            Endpoint.ENROLLMENT -> getEnrolmentErrorMessage(httpResponseCode)
            Endpoint.REMOTE -> getRemoteErrorMessage(httpResponseCode)
            else -> ContextProvider.getString(R.string.generic_error_unknown)
        }
    }

    /**
     * Returns a resource id, not text. Any code other than the seven mapped ones, including the
     * placeholder, is logged and then thrown.
     */
    @Throws(UntranslatedErrorException::class)
    fun getExplanationResourceId(errorCode: ErrorCode): Int {
        return when (errorCode) {
            ErrorCode.CONNECTION_ERROR -> R.string.com_error_connection
            ErrorCode.VALIDATION_ERROR -> R.string.generic_error_validation
            ErrorCode.UNAUTHORIZED -> R.string.login_session_expired
            ErrorCode.CONCURRENT_MODIFICATION -> R.string.generic_error_concurrency
            ErrorCode.SERVICE_UNAVAILABLE -> R.string.generic_error_unavailable
            ErrorCode.MKS_NOT_FOUND -> R.string.login_error_system_not_found
            ErrorCode.UNKNOWN_ERROR -> R.string.generic_error_unknown
            ErrorCode.PLACEHOLDER_UNTRANSLATED_ERROR -> throw handleUntranslatedError(errorCode)
            else -> throw handleUntranslatedError(errorCode)
        }
    }

    /**
     * The exception is logged at warning level and returned rather than thrown, so call sites can
     * write "throw handleUntranslatedError(...)" inside the Int-typed when. The catching public
     * methods log it again at debug.
     */
    private fun handleUntranslatedError(errorCode: ErrorCode): UntranslatedErrorException {
        val message = "Untranslated error code: " + errorCode.name
        val e = UntranslatedErrorException(message)
        logger.warning(message, e)
        return e
    }

    /**
     * Being private, it can be caught by type only inside this class.
     */
    private class UntranslatedErrorException(message: String) : Exception(message)

    companion object {
        const val TAG = "ErrorMessageCreator"
    }
}
