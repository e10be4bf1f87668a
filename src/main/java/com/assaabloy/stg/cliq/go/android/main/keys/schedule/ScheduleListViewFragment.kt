/*
 * Shows a key schedule's time intervals as a list grouped under weekday headers, or shows an
 * empty-state panel with an add section when there are none. The intervals live in the fragment's
 * arguments bundle as a serializable list. setSchedule writes that list, and refresh reads, sorts
 * and groups it and then submits it to ScheduleListAdapter. Because setSchedule only stores, the
 * list changes only at the next refresh. Add, edit and remove actions are forwarded to the parent
 * fragment, which must implement ScheduleActionListener.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.schedule

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import app.platform.CollectionUtils
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.domain.schedule.Schedule
import com.assaabloy.stg.cliq.go.android.domain.schedule.TimeInterval
import com.assaabloy.stg.cliq.go.android.main.comparator.TimeIntervalComparator
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItem
import java.text.DateFormatSymbols
import java.util.Collections
import java.util.Locale

open class ScheduleListViewFragment : Fragment(), ScheduleActionListener {

    companion object {
        const val TAG = "ScheduleListViewFragmen"

        const val ARG_TIME_INTERVALS = "ScheduleListViewFragmen.ARG_TIME_INTERVALS"
    }

    private val logger = Logger(this, TAG)

    private var emptyGroup: View? = null

    private val scheduleListAdapter = ScheduleListAdapter(this)

    init {
        // An empty bundle set at construction lets setTimeIntervals call requireArguments before
        // anyone supplies arguments.
        super.setArguments(Bundle())
    }

    /**
     * Sorts the given list in place, then adds a HeaderItem whenever dayOfWeek differs from the
     * previous interval's. The headers come out once per day only if TimeIntervalComparator orders
     * by day first. For example, intervals on days 1, 1, 3 produce header, time, time, header,
     * time.
     */
    private fun convertToAdapterItems(timeIntervals: List<TimeInterval>): List<AdapterItem> {
        Collections.sort(timeIntervals, TimeIntervalComparator())

        val result = mutableListOf<AdapterItem>()
        // Starting at -1 gives the first interval a header, as long as day numbers are not
        // negative.
        var previousDay = -1
        timeIntervals.forEach { timeInterval ->
            timeInterval.dayOfWeek.let {
                if (previousDay != it) {
                    result.add(ScheduleListAdapter.HeaderItem(parseDay(it.toLong())))
                    previousDay = it
                }
            }
            result.add(ScheduleListAdapter.TimeItem(timeInterval))
        }

        return result
    }

    /**
     * A missing bundle or a missing key reads as an empty list. The cast is unchecked, so the
     * stored value must be a list of TimeInterval, as setTimeIntervals writes it.
     */
    @Suppress("UNCHECKED_CAST")
    private fun getTimeIntervals() = arguments?.getSerializable(ARG_TIME_INTERVALS) as List<TimeInterval>? ?: emptyList()

    /**
     * Turns a schedule day number into its day name in the default locale by mapping it to the
     * Calendar weekday index that DateFormatSymbols.weekdays uses.
     */
    private fun parseDay(day: Long): String {
        val weekDays = DateFormatSymbols(Locale.getDefault()).weekdays

        // Index 0 of the weekdays array is unused
        return weekDays[Schedule.scheduleWeekDayToCalendarWeekDay(day.toInt())]
    }

    /**
     * The list passes through CollectionUtils.asArrayList before storage, and the result must be
     * Serializable for putSerializable to accept it.
     */
    private fun setTimeIntervals(timeIntervals: List<TimeInterval>) = requireArguments().putSerializable(ARG_TIME_INTERVALS, CollectionUtils.asArrayList(timeIntervals))

    private fun showViewIfAdapterEmpty() {
        // Emptiness is checked on the stored intervals, not on the adapter. Before onCreateView,
        // emptyGroup is null and this does nothing.
        emptyGroup?.let { it.visibility = if (getTimeIntervals().isEmpty()) View.VISIBLE else View.GONE }
    }

    /**
     * requireParentFragment throws when there is no parent, and the cast fails unless the parent
     * implements ScheduleActionListener. Edit and remove below forward the same way.
     */
    override fun onAddTimeInterval() = (requireParentFragment() as ScheduleActionListener).onAddTimeInterval()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        logger.debug("onCreateView(inflater=[%s], container=[%s], savedInstanceState=[%s])".format(inflater, container, savedInstanceState))
        val view = inflater.inflate(R.layout.fragment_key_schedule_listview, container, false)

        val recyclerView = view.findViewById<RecyclerView>(R.id.recyclerView_fragmentKeySchedule)
        emptyGroup = view.findViewById(R.id.relativeLayout_fragmentKeySchedule_empty)
        // The add section sits inside the empty-state group, so it can be reached only while no
        // intervals are shown.
        val addSection = emptyGroup!!.findViewById<View>(R.id.relativeLayout_fragmentKeySchedule_addSection)
        recyclerView.adapter = scheduleListAdapter

        addSection.setOnClickListener { onAddTimeInterval() }
        // Filling the list from the arguments at each view creation makes intervals stored before
        // the view existed appear.
        refresh()
        return view
    }

    override fun onEditTimeInterval(timeInterval: TimeInterval) = (requireParentFragment() as ScheduleActionListener).onEditTimeInterval(timeInterval)

    override fun onRemoveTimeInterval(timeInterval: TimeInterval) = (requireParentFragment() as ScheduleActionListener).onRemoveTimeInterval(timeInterval)

    open fun refresh() {
        scheduleListAdapter.submitList(convertToAdapterItems(getTimeIntervals()))
        showViewIfAdapterEmpty()
    }

    open fun setSchedule(schedule: Schedule?) {
        // A null schedule throws here.
        setTimeIntervals(schedule!!.timeIntervals)
    }
}
