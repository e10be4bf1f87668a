/*
 * Supplies date formats, calendars and current-time text set to the session singleton's
 * mksTimeZone, so shown and parsed dates follow that zone rather than the device's. Each getter
 * builds or fetches a formatter or calendar and applies timeZone before returning it. timeZone
 * uses !! on SessionInformationSingleton.getInstance(), so every member here throws if that
 * returns null.
 */
package com.assaabloy.stg.cliq.go.android.main.util

import com.assaabloy.stg.cliq.android.common.util.ContextProvider
import com.assaabloy.stg.cliq.go.android.session.SessionInformationSingleton
import java.text.DateFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

object SystemTimeUtil {
    @JvmStatic
    val currentSystemTime: String
        get() {
            val timeFormat = ContextProvider.getTimeFormat()
            val calendar = calendar
            timeFormat.calendar = calendar
            return timeFormat.format(calendar.time)
        }

    @JvmStatic
    fun getDateFormat(pattern: String, locale: Locale): DateFormat {
        val df = SimpleDateFormat(pattern, locale)
        df.timeZone = timeZone
        return df
    }

    @JvmStatic
    val mediumDateFormat: DateFormat
        get() {
            val df = ContextProvider.getMediumDateFormat()
            df.timeZone = timeZone
            return df
        }

    /**
     * @return a calendar that considers the time zone of the MKS.
     */
    @JvmStatic
    val calendar: Calendar
        get() {
            val calendar = Calendar.getInstance()
            calendar.timeZone = timeZone
            // Reading a field makes the Calendar recompute its fields in the new zone before it is
            // handed out.
            calendar[Calendar.ZONE_OFFSET]
            return calendar
        }

    @JvmStatic
    val timeZone: TimeZone
        get() {
            val sessionInfo = SessionInformationSingleton.getInstance()
            return sessionInfo!!.mksTimeZone
        }

    /**
     * @param clientTimeZone Client device/system time zone
     * @param systemTimeZone Local system time zone
     */
    @JvmStatic
    fun clientAndSystemHaveSameTime(
        clientTimeZone: TimeZone,
        systemTimeZone: TimeZone
    ): Boolean {
        // Only the raw offset and whether daylight time is used are compared, not the transition
        // rules. Two zones with the same offset that both use daylight time therefore count as the
        // same.
        val utcOffsetMatches = clientTimeZone.rawOffset == systemTimeZone.rawOffset
        val daylightSavingMatches =
            clientTimeZone.useDaylightTime() == systemTimeZone.useDaylightTime()
        return utcOffsetMatches && daylightSavingMatches
    }
}
