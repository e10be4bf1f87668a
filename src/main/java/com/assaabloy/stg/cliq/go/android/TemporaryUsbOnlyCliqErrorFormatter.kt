/*
 * Maps an error object to an AggregateEntry by its runtime type: USB PD connection and update
 * errors go to their own formatters, and anything else gets one shared entry built with no fields
 * set.
 */
package com.assaabloy.stg.cliq.go.android

import app.metrics.AggregateEntry
import app.metrics.Formatter
import d.a.a.a.e.usb.UsbPdConnectionError
import usb.pd.update.UsbPdUpdateError

class TemporaryUsbOnlyCliqErrorFormatter : Formatter {
    companion object {
        private val DEFAULT_FORMATTED_ERROR: AggregateEntry = FormattedErrorBuilder().build()

        /**
         * Builds a new formatter for each call and returns only the aggregate string of the
         * resulting entry.
         */
        fun simpleFormat(error: Any): String = TemporaryUsbOnlyCliqErrorFormatter().format(error).aggregate
    }

    override fun format(error: Any): AggregateEntry =
        when (error) {
            is UsbPdConnectionError -> UsbCliqPdConnectionErrorFormatter.format(error)
            is UsbPdUpdateError -> UsbCliqPdUpdateErrorFormatter.format(error)
            else -> DEFAULT_FORMATTED_ERROR
        }
}
