/*
 * Turns key-container errors into error-style dialog events. Every overload ends in the one taking
 * a localized string. That overload fills a new DialogEventBuilder with the message as main text
 * and the error code as sub-text. buildError then takes the title from the key's name and adds a
 * default close label.
 */
package com.assaabloy.stg.cliq.go.android.main.dialog.event

import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.KeyContainerId
import com.assaabloy.stg.cliq.go.android.errors.ErrorMessageCreator

import com.assaabloy.stg.cliq.android.common.util.ContextProvider
import client.backend.Endpoint
import client.backend.HttpResponseCode

/**
 * Helper class for generating response events for error situations.
 */
object ErrorDialogGenerator {

    /**
     * Creates response describing key container error.
     */
    @JvmStatic
    fun createDialogEvent(
            keyContainerId: KeyContainerId,
            messageResId: Int,
            errorCode: String
    ): ShowDialogEvent {
        // The resource is resolved to text here, so the event carries finished wording rather than
        // an id.
        val errorMessageText = ContextProvider.getString(messageResId)
        return createDialogEvent(keyContainerId, errorMessageText, errorCode)
    }

    /**
     * Creates response describing endpoint / server / API error.
     */
    @JvmStatic
    fun createDialogEvent(
            keyContainerId: KeyContainerId,
            serverEndpoint: Endpoint,
            httpResponseCode: HttpResponseCode,
            errorCode: String
    ): ShowDialogEvent {
        val errorMessageText = ErrorMessageCreator().getErrorMessage(serverEndpoint, httpResponseCode)
        return createDialogEvent(keyContainerId, errorMessageText, errorCode)
    }

    /**
     * Creates response from given error code.
     */
    @JvmStatic
    fun createDialogEvent(keyContainerId: KeyContainerId, errorCode: String): ShowDialogEvent {
        // The Int argument selects the resource-id overload, so this falls back to the generic
        // unknown-error text.
        return createDialogEvent(keyContainerId, R.string.generic_error_unknown, errorCode)
    }

    /**
     * Creates response from given localized message and error code.
     */
    @JvmStatic
    fun createDialogEvent(
            keyContainerId: KeyContainerId,
            localizedMessage: String,
            errorCode: String
    ): ShowDialogEvent {
        // For errorCode "E12" the sub-text is "(E12)"; an empty code still gives "()".
        val errorCodeSuffix = "($errorCode)"

        // A new builder is needed per call because buildError writes the resolved title and close
        // text back into the builder's fields. buildError throws IllegalStateException when
        // localizedMessage is blank.
        return DialogEventBuilder()
                .withKeyContainerId(keyContainerId)
                .withText(localizedMessage)
                .withSubText(errorCodeSuffix)
                .buildError()
    }
}
