/*
 * Converts between ISO 8601 date-time strings, such as "2021-03-04T09:15", and Date values or
 * localized display strings. convert parses a whole string into a Date.
 * getLocalizedDateTime(String) reads each field from a fixed character position and passes the
 * fields to the numeric overload. The localized formatters use the same time zone as the Calendar
 * they format, so the fields that were set come back unchanged. Date-only output uses UTC, while
 * date-time output uses SystemTimeUtil.timeZone.
 */
package com.assaabloy.stg.cliq.go.android.main.util

import com.assaabloy.stg.cliq.android.common.util.ContextProvider
import app.platform.Clock
import com.assaabloy.stg.cliq.go.android.domain.SimpleDate
import java.text.DateFormat
import java.text.ParseException
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.Objects
import java.util.TimeZone

object DateTimeUtil {
    /**
     * Pattern used by convert, and the layout that the fixed substring positions below rely on.
     */
    const val ISO_8601_DATE_TIME_FORMAT = "yyyy-MM-dd'T'HH:mm"
    private const val YEAR_START_IDX = 0
    private const val YEAR_END_IDX = 4
    private const val MONTH_START_IDX = 5
    private const val MONTH_END_IDX = 7
    private const val DAY_START_IDX = 8
    private const val DAY_END_IDX = 10
    private const val HOUR_START_IDX = 11
    private const val HOUR_END_IDX = 13
    private const val MIN_START_IDX = 14
    private const val MIN_END_IDX = 16
    private val UTC = TimeZone.getTimeZone("UTC")

    @JvmStatic
    fun convert(iso8601String: String): Date {
        // Any ParseException is rethrown as the unchecked IllegalDateFormatException, so callers
        // do not have to declare or catch a checked exception.
        return try {
            val dateFormatter = SystemTimeUtil.getDateFormat(ISO_8601_DATE_TIME_FORMAT, Locale.ROOT)
            dateFormatter.parse(iso8601String)!!
        } catch (ex: ParseException) {
            throw IllegalDateFormatException(ex)
        }
    }

    /**
     * For "2021-03-04T09:15" the characters 0–4 are "2021", which becomes 2021. A string shorter
     * than the end index throws StringIndexOutOfBoundsException, and non-digit characters throw
     * NumberFormatException.
     */
    private fun getYear(iso8601Date: String): Int = iso8601Date.substring(YEAR_START_IDX, YEAR_END_IDX).toInt()

    private fun getMonth(iso8601Date: String): Int = iso8601Date.substring(MONTH_START_IDX, MONTH_END_IDX).toInt()

    private fun getDay(iso8601Date: String): Int = iso8601Date.substring(DAY_START_IDX, DAY_END_IDX).toInt()

    /**
     * For "2021-03-04T09:15" the characters 11–13 are "09", which becomes 9. Any characters after
     * position 16 are never read.
     */
    private fun getHour(iso8601Date: String): Int = iso8601Date.substring(HOUR_START_IDX, HOUR_END_IDX).toInt()

    private fun getMinute(iso8601Date: String): Int = iso8601Date.substring(MIN_START_IDX, MIN_END_IDX).toInt()

    @JvmStatic
    fun getLocalizedDate(year: Int, month: Int, day: Int): String {
        // The formatter is set to UTC to match the UTC Calendar below. With that match, the day
        // that was set is the day that gets printed, whatever the device zone is.
        val dateFormat = ContextProvider.getDateFormat()
        dateFormat.timeZone = UTC
        val calendar = Calendar.getInstance(UTC)
        // Calendar.set takes a zero-based month, so the month is first passed through
        // Clock.toCalendarMonth. The time-of-day fields keep the values from the moment the
        // Calendar was created, but they do not appear in the date-only output.
        calendar.set(year, Clock.toCalendarMonth(month), day)
        return Objects.requireNonNull(dateFormat.format(calendar.time))
    }

    @JvmStatic
    fun getLocalizedDate(date: SimpleDate): String = getLocalizedDate(date.year, date.month, date.day)

    @JvmStatic
    fun getLocalizedDateTime(year: Int, month: Int, day: Int, hour: Int, minute: Int): String {
        // Uses SHORT styles for both date and time, in the locale of the current configuration.
        val dateTimeFormat = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, ContextProvider.getConfiguration().locale)
        dateTimeFormat.timeZone = SystemTimeUtil.timeZone

        // The Calendar and the formatter share SystemTimeUtil.timeZone, so hour and minute print
        // exactly as they were passed in.
        val calendar = Calendar.getInstance(SystemTimeUtil.timeZone)
        calendar.set(year, Clock.toCalendarMonth(month), day, hour, minute)

        return Objects.requireNonNull(dateTimeFormat.format(calendar.time))
    }

    @JvmStatic
    fun getLocalizedDateTime(iso8601Date: String): String {
        // Fields are read by position, not parsed. For example, "2021-03-04T09:15" gives year
        // 2021, month 3, day 4, hour 9 and minute 15.
        return DateTimeUtil.getLocalizedDateTime(
            year = DateTimeUtil.getYear(iso8601Date),
            month = DateTimeUtil.getMonth(iso8601Date),
            day = DateTimeUtil.getDay(iso8601Date),
            hour = DateTimeUtil.getHour(iso8601Date),
            minute = DateTimeUtil.getMinute(iso8601Date)
        )
    }
}
