/*
 * Formats an activation error with operation "A" and a result built from its backend error. For
 * enrollment failures the result is "E" plus the HTTP code, then "H" plus a secondary code if
 * there is one. Any other endpoint throws IllegalArgumentException, so callers must pass only
 * enrollment errors.
 */
package com.assaabloy.stg.cliq.go.android

import com.assaabloy.stg.cliq.go.android.main.activation.CliqGoActivationError
import client.backend.BackendError
import client.backend.Endpoint

object ActivationErrorFormatter {

    private fun getResult(error: CliqGoActivationError): String {
        return getResult(error.backendError)
    }

    private fun getResult(backendError: BackendError): String {
        return StringBuilder()
            .apply {
                when (backendError.endpoint) {
                    Endpoint.ENROLLMENT -> {
                        append("E")
                            .append(backendError.httpResponseCode.code)
                        // Example: codes 500 and 404 give "E500H404"; with no secondary code the
                        // result is "E500".
                        backendError.secondaryHttpResponseCode?.let {
                            append("H").append(it.code)
                        }
                    }
                    else -> throw IllegalArgumentException("Invalid endpoint: ${backendError.endpoint}")
                }
            }
            .toString()
    }

    fun format(error: CliqGoActivationError): CliqGoFormattedError {
        return CliqGoFormattedErrorBuilder()
            .withOperation("A")
            .withResult(getResult(error))
            .build()
    }
}
