/*
 * Formats a key update error with operation "U" and a result picked from its reason: "B0" for BUSY
 * and "U0" for any other reason. Platform "A" and device "APP" come from the builder defaults.
 */
package com.assaabloy.stg.cliq.go.android

import com.assaabloy.stg.cliq.go.android.main.activation.CliqGoKeyUpdateError

object KeyUpdateErrorFormatter {


    private fun getResult(reason: CliqGoKeyUpdateError.Reason): String {
        return when (reason) {
            CliqGoKeyUpdateError.Reason.BUSY -> "B0"
            else -> "U0"
        }
    }

    private fun getResult(error: CliqGoKeyUpdateError): String {
        return getResult(error.reason)
    }

    fun format(error: CliqGoKeyUpdateError): CliqGoFormattedError {
        return CliqGoFormattedErrorBuilder()
            .withOperation("U")
            .withResult(getResult(error))
            .build()
    }
}
