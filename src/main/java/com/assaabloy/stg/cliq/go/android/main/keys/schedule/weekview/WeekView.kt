/*
 * Shows a week of schedules by inflating a layout whose container holds one DayView per day,
 * indexed from 0 by child position. refreshSchedules clears every day, then feeds each day's
 * intervals from programmedSchedule and then from desiredSchedule into the matching DayView. init
 * does not set desiredSchedule, so it must be assigned before refreshSchedules runs. Clicks are
 * only logged.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.schedule.weekview

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.domain.schedule.Schedule

import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class WeekView : FrameLayout, View.OnClickListener {
    private val logger = Logger(this, TAG)
    lateinit var programmedSchedule: Schedule
    lateinit var desiredSchedule: Schedule
    /**
     * Keys are child positions 0 to childCount - 1 of the days container; refreshSchedule reads
     * keys 0 to 6, so the layout needs at least seven DayView children or the !! throws.
     */
    private lateinit var weekDays: MutableMap<Int, DayView>

    @JvmOverloads
    constructor(context: Context?, attrs: AttributeSet? = null, defStyle: Int = 0) : super(
        context!!,
        attrs,
        defStyle
    ) {
        init()
    }

    override fun onClick(view: View) {
        // Expects Int values under the day and hour tags on the clicked view; a missing or non-Int
        // tag makes the cast throw.
        val day = view.getTag(R.id.tag_day) as Int
        val hour = view.getTag(R.id.tag_hour) as Int
        logger.debug("Clicked day: %d, hour: %d".format(Locale.ROOT, day, hour))
    }

    private fun clearSchedule() {
        // Each day is cleared and invalidated; the intervals re-added later in the same refresh
        // are already present when the queued redraw runs.
        weekDays.values.forEach {
            it.clearIntervals()
            it.invalidate()
        }
    }

    private fun init() {
        val rootView = inflate(context, R.layout.view_week, this)
        weekDays = ConcurrentHashMap()
        programmedSchedule = Schedule()

        val linearLayout =
            rootView.findViewById<LinearLayout>(R.id.linearLayout_viewWeek_days)
        for (day in 0 until linearLayout.childCount) {
            // Every child of the container must be a DayView, or this cast throws
            // ClassCastException.
            val dayView = linearLayout.getChildAt(day) as DayView
            weekDays[day] = dayView
        }
    }

    /**
     * Manually refresh drawing on weekdays to visualize time intervals
     */
    fun refreshSchedules() {
        clearSchedule()
        // Programmed intervals are added before desired ones, but each kind goes into its own
        // list, so this order does not change what is drawn.
        refreshSchedule(programmedSchedule, true)
        refreshSchedule(desiredSchedule, false)
    }

    private fun refreshSchedule(schedule: Schedule, isProgrammedSchedule: Boolean) {
        for (day in 0 until 7) {
            val dayView = weekDays[day]
            val timeIntervals = schedule.getTimeIntervals(day)
            for (timeInterval in timeIntervals) {
                // startTime and endTime are passed straight through as minutes of the day, so they
                // must meet HourInterval's range rules or the add throws.
                val startMinute = timeInterval.startTime
                val endMinute = timeInterval.endTime
                if (isProgrammedSchedule) {
                    dayView!!.addProgrammedInterval(startMinute, endMinute)
                } else {
                    dayView!!.addDesiredInterval(startMinute, endMinute)
                }
            }
        }
    }

    companion object {
        const val TAG = "WeekView"
    }
}
