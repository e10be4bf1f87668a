/*
 * Feeds a RecyclerView with a flat list of day headers and time rows, and uses AdapterItemDiffUtil
 * to work out the changes when a new list is submitted. The class of each item decides its view
 * type. That view type is the layout resource id itself, so onCreateViewHolder inflates viewType
 * directly. Time rows show their start and end as 12- or 24-hour text, following the device
 * setting. They send edit and remove taps to the ScheduleActionListener given at construction.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.schedule

import android.content.Context
import android.text.format.DateFormat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.schedule.TimeInterval
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItem
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItemDiffUtil
import java.util.Locale

class ScheduleListAdapter(
        private val actionListener: ScheduleActionListener
) : ListAdapter<AdapterItem, RecyclerView.ViewHolder>(AdapterItemDiffUtil()) {

    /**
     * Content counts as the same only when the other item is also a TimeItem with an equal
     * TimeInterval, so the diff depends on TimeInterval's equals. HeaderItem below compares its
     * title the same way.
     */
    class TimeItem(val timeInterval: TimeInterval) : AdapterItem {
        override fun isContentTheSame(item: AdapterItem): Boolean = when(item) {
            is TimeItem -> this.timeInterval == item.timeInterval
            else -> false
        }
    }

    class HeaderItem(val title: String) : AdapterItem {
        override fun isContentTheSame(item: AdapterItem) = when(item) {
            is HeaderItem -> this.title == item.title
            else -> false
        }
    }

    /**
     * Layout ids serve as view types. The fallback branch covers any other AdapterItem, which
     * onCreateViewHolder then rejects with an exception.
     */
    override fun getItemViewType(position: Int): Int =
            when (getItem(position)) {
                is HeaderItem -> R.layout.listitem_schedule_header
                is TimeItem -> R.layout.listitem_schedule
                else -> super.getItemViewType(position)
            }

    /**
     * Taken from the parent in onCreateViewHolder and read by ScheduleViewHolder for the
     * 12/24-hour check. It is unset until the first holder is created, which always happens before
     * any bind.
     */
    private lateinit var context: Context

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The casts rely on getItemViewType having paired HeaderItem with HeaderViewHolder and
        // TimeItem with ScheduleViewHolder.
        when (holder) {
            is HeaderViewHolder ->
                holder.bindHeader(getItem(position) as HeaderItem)
            is ScheduleViewHolder ->
                holder.bindTime(getItem(position) as TimeItem)
            else -> throw IllegalArgumentException("Unexpected ViewHolder: ${holder::class.java.canonicalName}")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        context = parent.context
        return when (viewType) {
            R.layout.listitem_schedule ->
                ScheduleViewHolder(LayoutInflater.from(context).inflate(viewType, parent, false))
            R.layout.listitem_schedule_header ->
                HeaderViewHolder(LayoutInflater.from(context).inflate(viewType, parent, false))
            else ->
                throw IllegalArgumentException("Unexpected viewType: $viewType")
        }
    }

    class HeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val header = itemView.findViewById<TextView>(R.id.textview_listItemScheduleHeader_label)
        private val divider = itemView.findViewById<View>(R.id.view_listItemScheduleHeader_divider)
        fun bindHeader(item: HeaderItem) {
            // The divider is hidden only on a header at position 0, the top of the list, so no
            // line is drawn above the first day.
            divider.visibility = if (adapterPosition == 0) View.GONE else View.VISIBLE
            header.text = item.title
        }
    }

    /**
     * Declared inner so that it can read the adapter's context and actionListener.
     */
    inner class ScheduleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val fromTo = itemView.findViewById<TextView>(R.id.textView_listItemSchedule)
        private val removeButton = itemView.findViewById<Button>(R.id.imageview_listItemSchedule_remove)

        /**
         * The setting is read on every bind, so a change to the system clock format shows up on
         * rows that are bound afterwards.
         */
        private fun timeToReadableFormat(time: Int) = when (DateFormat.is24HourFormat(context)) {
            true -> TimeInterval.minuteOfDayTo24HourFormat(time)
            false -> TimeInterval.minuteOfDayToAmPmFormat(time)
        }

        fun bindTime(timeItem: TimeItem) {
            val timeInterval = timeItem.timeInterval
            // Holders are reused for other intervals, so both listeners are set again on each
            // bind, and each closure captures this bind's interval.
            fromTo.setOnClickListener { actionListener.onEditTimeInterval(timeInterval) }
            removeButton.setOnClickListener { actionListener.onRemoveTimeInterval(timeInterval) }
            // Locale.ROOT affects only the "%s - %s" joining, because both times arrive already
            // formatted.
            fromTo.text = String.format(Locale.ROOT, "%s - %s",
                    timeToReadableFormat(timeInterval.startTime),
                    timeToReadableFormat(timeInterval.endTime)
            )
        }
    }
}
