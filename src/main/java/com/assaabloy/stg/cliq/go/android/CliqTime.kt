/*
 * Parses minute-precision UTC timestamps of the form yyyy-MM-ddTHH:mm. Also gives the fixed start
 * and end of the supported range, 2000-01-01T00:00 and 2178-12-31T23:59, in epoch milliseconds.
 */
package com.assaabloy.stg.cliq.go.android

import android.annotation.SuppressLint
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

@SuppressLint("SimpleDateFormat")
object CliqTime {

    private const val TIMESTAMP_FORMAT = "yyyy-MM-dd'T'HH:mm"

    @JvmStatic
    val timeZone: TimeZone = TimeZone.getTimeZone("UTC")

    private const val START_CLIQ_TIME_STRING = "2000-01-01T00:00"

    private const val END_CLIQ_TIME_STRING = "2178-12-31T23:59"

    /**
     * These must stay below timeZone, because getCliqTime reads it while the object is being
     * initialized.
     */
    private val START_CLIQ_TIME = getCliqTime(START_CLIQ_TIME_STRING)

    private val END_CLIQ_TIME = getCliqTime(END_CLIQ_TIME_STRING)

    @JvmStatic
    fun getCliqTime(cliqTimeString: String): Date {
        // A new formatter on every call means no SimpleDateFormat instance is shared.
        // SimpleDateFormat isn't thread-safe.
        val dateFormat = SimpleDateFormat(TIMESTAMP_FORMAT, Locale.ROOT)
        dateFormat.timeZone = timeZone

        try {
            return dateFormat.parse(cliqTimeString)
        }
        catch (e: ParseException) {
            val errorMessage = String.format("Could not parse date string: %s", cliqTimeString)
            // A parse failure is rethrown as an unchecked exception with the input in its message.
            throw UnsupportedOperationException(errorMessage, e)
        }
    }

    @JvmStatic
    val endTimeInMillis: Long
        get() = END_CLIQ_TIME.time

    @JvmStatic
    val startTimeInMillis: Long
        get() = START_CLIQ_TIME.time
}
