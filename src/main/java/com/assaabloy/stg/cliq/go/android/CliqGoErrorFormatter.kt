/*
 * Sends an error to the formatter for its type: activation or key update. Anything else gets one
 * shared entry built with all defaults (operation "X", result "0"). simpleFormat returns only that
 * entry's aggregate string.
 */
package com.assaabloy.stg.cliq.go.android

import app.metrics.Formatter
import com.assaabloy.stg.cliq.go.android.main.activation.CliqGoActivationError
import com.assaabloy.stg.cliq.go.android.main.activation.CliqGoKeyUpdateError

class CliqGoErrorFormatter : Formatter {

    override fun format(error: Any): CliqGoFormattedError {
        return when (error) {
            is CliqGoActivationError -> ActivationErrorFormatter.format(error)
            is CliqGoKeyUpdateError -> KeyUpdateErrorFormatter.format(error)
            else -> DEFAULT_FORMATTED_ERROR
        }
    }

    companion object {

        private val DEFAULT_FORMATTED_ERROR = CliqGoFormattedErrorBuilder().build()

        @JvmStatic
        fun simpleFormat(error: Any): String {
            return CliqGoErrorFormatter().format(error).aggregate
        }
    }
}
