/*
 * Converts between a Schedule and repeating interval strings of the form
 * "R/-W-<day>T<start>/T<end>", one string per TimeInterval. The day is an ISO weekday from 1 to 7,
 * or "-" for every day. Serialising collapses the whole schedule into a single all-week full-day
 * string when each of the seven weekdays has a full-day interval. Parsing expands "-" back into
 * seven intervals, so that round trip returns seven intervals rather than one.
 */
package com.assaabloy.stg.cliq.go.android.main.util

import com.assaabloy.stg.cliq.go.android.domain.schedule.Schedule
import com.assaabloy.stg.cliq.go.android.domain.schedule.TimeInterval
import java.util.Locale
import java.util.regex.Pattern

object KeyScheduleUtil {
    private const val NUM_WEEK_DAYS = 7
    private const val FIRST_ISO_WEEK_DAY = 1
    private const val LAST_ISO_WEEK_DAY = FIRST_ISO_WEEK_DAY + NUM_WEEK_DAYS - 1 // = 7
    /**
     * Group 1 is one character, a digit from 1 to 7 or "-". Groups 2 and 3 are HH:mm times whose
     * hour digits allow 00–29, so "24:00" is accepted. For example, "R/-W-3T08:00/T17:00" gives
     * day 3, "08:00" and "17:00".
     */
    private val TIME_INTERVAL_PATTERN: Pattern =
        Pattern.compile("^R/-W-([1-7-])T([0-2][0-9]:[0-5][0-9])/T([0-2][0-9]:[0-5][0-9])$")
    private const val ISO_ALL_WEEK_DAYS = "-"

    @JvmStatic
    fun parseScheduleToRawIntervals(schedule: Schedule): List<String> {
        // A set, so several full-day intervals on the same weekday count once toward the seven.
        val modeAllWeekDays = HashSet<Int>()
        val timeIntervals = schedule.timeIntervals
        val rawIntervals = ArrayList<String>(timeIntervals.size)
        for (timeInterval in timeIntervals) {
            if (timeInterval.isFullDay) {
                modeAllWeekDays.add(timeInterval.isoDayOfWeek)
            }
            rawIntervals.add(parseTimeIntervalToRawInterval(timeInterval))
        }
        val numModeAllWeekDays = modeAllWeekDays.size
        // Every weekday is a full day: collapse into a single all-week interval
        return if (numModeAllWeekDays == NUM_WEEK_DAYS) {
            // In this branch the per-interval strings built above are discarded, including any
            // partial-day intervals.
            listOf("R/-W--T00:00/T24:00")
        } else {
            rawIntervals
        }
    }

    @JvmStatic
    fun parseRawIntervalsToSchedule(rawIntervals: List<String>): Schedule {
        val schedule = Schedule()
        for (interval in rawIntervals) {
            // Any string that fails to parse throws IllegalArgumentException, and intervals
            // already added from earlier strings are lost with the unreturned Schedule.
            parseAndAddRawInterval(schedule, interval)
        }

        return schedule
    }

    private fun parseTimeIntervalToRawInterval(timeInterval: TimeInterval): String {
        // Locale.ROOT keeps the day as ASCII digits. For example, day 2 with "09:00" and "12:00"
        // gives "R/-W-2T09:00/T12:00".
        return String.format(
            Locale.ROOT,
            "R/-W-%dT%s/T%s",
            timeInterval.isoDayOfWeek,
            timeInterval.isoStartTime,
            timeInterval.isoEndTime
        )
    }

    private fun parseAndAddRawInterval(schedule: Schedule, rawInterval: String) {
        val m = TIME_INTERVAL_PATTERN.matcher(rawInterval)
        if (!m.matches()) {
            throw IllegalArgumentException(
                String.format(
                    "Unable to parse time interval \"%s\".",
                    rawInterval
                ).toString()
            )
        } else {
            val isoWeekDay = m.group(1)
            val startTime = m.group(2)
            val endTime = m.group(3)
            // "-" adds the same start and end times to each weekday, from 1 to 7.
            if (ISO_ALL_WEEK_DAYS == isoWeekDay) {
                for (index in FIRST_ISO_WEEK_DAY..LAST_ISO_WEEK_DAY) {
                    schedule.addTimeInterval(TimeInterval(index, startTime, endTime))
                }
            } else {
                // toInt cannot fail here, because the pattern allows only a single digit from 1 to
                // 7 in this group.
                val dayOfWeek = isoWeekDay.toInt()
                schedule.addTimeInterval(TimeInterval(dayOfWeek, startTime, endTime))
            }
        }
    }
}
