/*
 * Turns a key's validity into localized display text and decides whether a programmed validity has
 * expired. Range dates are ISO yyyy-MM-dd values parsed into Dates at midnight in
 * SystemTimeUtil.timeZone, using a per-thread formatter. A range shows "From: <date>" while its
 * start lies ahead, an expired text once its whole end day has passed, and otherwise the time left
 * in years, days, hours or minutes. End dates count inclusively: every end check adds one day to
 * the end date's midnight. Strings come from ContextProvider resources.
 */
package com.assaabloy.stg.cliq.go.android.main.util

import app.platform.Clock
import com.assaabloy.stg.cliq.android.common.util.ContextProvider
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.domain.SimpleDate
import com.assaabloy.stg.cliq.go.android.domain.Validity
import com.assaabloy.stg.cliq.go.android.domain.ValidityTuple
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import java.text.DateFormat
import java.text.ParseException
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

object KeyValidityUtil {
    const val TAG = "KeyValidityUtil"
    private const val ISO_8601_DATE_FORMAT = "yyyy-MM-dd"

    /**
     * Per-thread DateFormat instance, with the time-zone refreshed on every access
     */
    private val ISO8601_FORMATTER: ThreadLocal<DateFormat?> =
        object : ThreadLocal<DateFormat?>() {
            override fun initialValue(): DateFormat {
                return SystemTimeUtil.getDateFormat(
                    ISO_8601_DATE_FORMAT, Locale.ROOT
                )
            }

            // The time zone is reset on every get, so a formatter made earlier on this thread
            // still follows the current SystemTimeUtil.timeZone.
            public override fun get(): DateFormat {
                val df = super.get()
                df!!.timeZone = SystemTimeUtil.timeZone
                return df
            }
        }

    /**
     * Despite its name, this parses rather than formats. A parse failure is logged and rethrown as
     * IllegalArgumentException, so callers get no null Date.
     */
    private fun formatIsoDate(isoDate: SimpleDate): Date {
        val formatter: DateFormat = dateFormat
        return try {
            formatter.parse(isoDate.toIso8601Date()) as Date
        } catch (e: ParseException) {
            Logger.error(TAG, e.message, e)
            throw IllegalArgumentException(e)
        }
    }

    private val dateFormat: DateFormat
        get() = ISO8601_FORMATTER.get()!!

    @JvmStatic
    fun getReadableDesiredValidity(key: KeyDto): String {
        val validity = key.validity
        return getReadableDesiredValidity(validity)
    }

    @JvmStatic
    fun getReadableDesiredValidity(validityTuple: ValidityTuple): String {
        // Always-valid is checked before never-valid. A validity range is read only when neither
        // flag holds.
        return if (validityTuple.isDesiredAlwaysValid()) {
            getString(R.string.key_validity_always)
        } else if (validityTuple.isDesiredNeverValid()) {
            getString(R.string.key_validity_never)
        } else {
            getReadableValidityRange(validityTuple.desired)
        }
    }

    @JvmStatic
    fun getReadableProgrammedValidity(key: KeyDto): String {
        val validity = key.validity
        return if (validity.isProgrammedAlwaysValid()) {
            getString(R.string.key_validity_always)
        } else if (validity.isProgrammedNeverValid()) {
            getString(R.string.key_validity_never)
        } else {
            getReadableValidityRange(validity.programmed)
        }
    }

    /**
     * @return means expired if either programmed is never valid or programmed end date is before
     * current time
     */
    fun hasExpired(validityTuple: ValidityTuple, timeMillis: Long): Boolean {
        // Never-valid counts as expired and always-valid never expires, before any date is parsed.
        return if (validityTuple.isProgrammedNeverValid()) {
            true
        } else if (validityTuple.isProgrammedAlwaysValid()) {
            false
        } else {
            val validityEnd = validityTuple.programmedRangeEndDate
            // This compares against midnight at the close of the end day, so the key counts as
            // expired only once its end day is over.
            formatIsoDate(validityEnd).time + TimeUnit.DAYS.toMillis(1) <= timeMillis
        }
    }

    private fun getReadableValidityRange(validity: Validity): String {
        val currentTimeMillis = Clock.currentMillis()
        val begin = formatIsoDate(validity.rangeStart)
        val end = formatIsoDate(validity.rangeEnd)
        // The future-start check comes first, so a range that has not begun shows its start date
        // even if its end has also passed.
        return if (isDateInFuture(begin, currentTimeMillis)) {
            val prefix = getString(R.string.generic_from)
            val dateFormat = SystemTimeUtil.mediumDateFormat
            String.format(
                Locale.ROOT,
                "%s: %s",
                prefix,
                dateFormat.format(begin)
            )
        } else if (end.time + TimeUnit.DAYS.toMillis(1) <= currentTimeMillis) {
            getString(R.string.key_validity_expired)
        } else {
            getReadableTimeLeft(end, currentTimeMillis)
        }
    }

    private fun isDateInFuture(date: Date, timeMillis: Long): Boolean {
        return date.time > timeMillis
    }

    /**
     * millisLeft runs to the close of the end day. With 30 hours left, toDays gives 1 and shows "1
     * day". With 5 hours it shows "5 hours", with 20 minutes "20 minutes", and a negative
     * remainder is clamped to 0 minutes. Each unit is truncated, not rounded.
     */
    private fun getReadableTimeLeft(endDate: Date, timeMillis: Long): String {
        val millisLeft = getMillisLeftToDateInclusively(endDate, timeMillis)
        var units: Long = TimeUnit.MILLISECONDS.toDays(millisLeft)
        // At 365 days or more, calendar years are tried. If they come to 0, the text falls back to
        // days.
        if (units >= 365) {
            val yearsLeft = getWholeNumberOfYearsUntil(endDate, timeMillis)
            if (yearsLeft > 0) {
                return getLocalizedTimeUnit(R.plurals.generic_num_years, yearsLeft.toLong())
            }
        }
        val resId: Int
        if (units > 0) {
            resId = R.plurals.generic_num_days
        } else {
            units = TimeUnit.MILLISECONDS.toHours(millisLeft)
            if (units > 0) {
                resId = R.plurals.generic_num_hours
            } else {
                units = TimeUnit.MILLISECONDS.toMinutes(millisLeft)
                if (units < 0) {
                    units = 0
                }
                resId = R.plurals.generic_num_minutes
            }
        }
        return getLocalizedTimeUnit(resId, units)
    }

    /**
     * Moves now forward by the calendar-year difference and takes one off if that passes the end
     * date's boundary, as set by Clock.setEndOfDay. For example, with now in mid-year Y and the
     * end early in year Y+2, the difference is 2, now plus 2 years lands after the boundary, and
     * the result is 1.
     */
    private fun getWholeNumberOfYearsUntil(endDate: Date, startTimeMillis: Long): Int {
        val end = SystemTimeUtil.calendar
        end.timeInMillis = startTimeMillis
        val endBoundary = SystemTimeUtil.calendar
        endBoundary.time = endDate
        Clock.setEndOfDay(endBoundary)
        var yearDiff = endBoundary.get(Calendar.YEAR) - end.get(Calendar.YEAR)
        end.add(Calendar.YEAR, yearDiff)
        if (end.after(endBoundary)) {
            yearDiff -= 1
        }
        return yearDiff
    }

    private fun getLocalizedTimeUnit(resId: Int, unitCount: Long): String {
        // The count as an Int picks the plural form, and the same count as text fills the format
        // argument.
        return ContextProvider.getQuantityString(resId, unitCount.toInt(), unitCount.toString())
    }

    private fun getMillisLeftToDateInclusively(date: Date, currentTimeMillis: Long): Long {
        return date.time + TimeUnit.DAYS.toMillis(1) - currentTimeMillis
    }

    private fun getString(resId: Int): String {
        return ContextProvider.getString(resId)
    }
}
