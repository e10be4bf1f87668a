/*
 * Turns a USB PD update failure into an entry with device USB_PD and operation UPDATE, whose
 * result code depends on the error type. For server errors the code comes from the attached
 * backend error: an endpoint letter, the HTTP code, and optionally H followed by a secondary code.
 */
package com.assaabloy.stg.cliq.go.android

import client.backend.BackendError
import client.backend.Endpoint
import app.metrics.AggregateEntry
import usb.pd.update.UsbPdUpdateError

object UsbCliqPdUpdateErrorFormatter {

    /**
     * A SERVER error without a backendError throws IllegalArgumentException, and the exception
     * propagates out of format.
     */
    private fun requireBackendError(error: UsbPdUpdateError): BackendError =
        error.backendError ?:
        throw IllegalArgumentException("BackendError must not be null for a server error!")

    private fun getResult(error: UsbPdUpdateError): String {
        return when (error.type) {
            UsbPdUpdateError.ErrorType.SERVER -> {
                getResult(requireBackendError(error))
            }
            // UNLICENSED_MKS gives L0, and all remaining types fall back to U0.
            UsbPdUpdateError.ErrorType.UNLICENSED_MKS -> "L0"
            else -> "U0"
        }
    }

    /**
     * Example: endpoint REMOTE with code 500 and secondary code 404 gives R500H404; with no
     * secondary code it gives R500.
     */
    private fun getResult(backendError: BackendError): String {
        val result = StringBuilder()
        result.append(getErrorCodePrefix(backendError.endpoint))

        result.append(backendError.httpResponseCode.code)

        backendError.secondaryHttpResponseCode?.let {
            result.append("H").append(it.code)
        }

        return result.toString()
    }

    /**
     * Only REMOTE and URL_LOOKUP have a prefix. Any other endpoint throws
     * UnsupportedOperationException, so a server error from such an endpoint cannot be formatted.
     */
    private fun getErrorCodePrefix(endpoint: Endpoint): String = when (endpoint) {
        Endpoint.ENROLLMENT -> {
            throw UnsupportedOperationException("Unknown endpoint: $endpoint")
        }
        Endpoint.CWM -> {
            throw UnsupportedOperationException("Unknown endpoint: $endpoint")
        }
        Endpoint.REMOTE -> "R"
        Endpoint.URL_LOOKUP -> "D"
        Endpoint.UNKNOWN -> {
            throw UnsupportedOperationException("Unknown endpoint: $endpoint")
        }
        else ->  {
            throw UnsupportedOperationException("Unknown endpoint: $endpoint")
        }
    }

    fun format(error: UsbPdUpdateError): AggregateEntry {
        return FormattedErrorBuilder()
            .withDevice(CliqErrorDevice.USB_PD)
            .withOperation(CliqErrorOperation.UPDATE)
            .withResult(getResult(error))
            .build()
    }
}
