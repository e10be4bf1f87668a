/*
 * Turns a USB PD connection failure into an entry with device USB_PD, operation CONNECTIVITY and a
 * result code.
 */
package com.assaabloy.stg.cliq.go.android

import app.metrics.AggregateEntry
import d.a.a.a.e.usb.UsbPdConnectionError

object UsbCliqPdConnectionErrorFormatter {
    private fun getResult(error: UsbPdConnectionError): String {
        // A broken key gives S0, and every other error type collapses to U0.
        return when (error.type) {
            UsbPdConnectionError.ErrorType.BROKEN_KEY -> "S0"
            else -> "U0"
        }
    }

    fun format(error: UsbPdConnectionError): AggregateEntry {
        return FormattedErrorBuilder()
            .withDevice(CliqErrorDevice.USB_PD)
            .withOperation(CliqErrorOperation.CONNECTIVITY)
            .withResult(getResult(error))
            .build()
    }
}
