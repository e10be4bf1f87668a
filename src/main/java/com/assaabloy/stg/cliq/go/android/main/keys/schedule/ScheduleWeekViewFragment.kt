/*
 * Shows a programmed and a desired schedule overlaid in a WeekView, and each one can be hidden
 * with its own switch. setSchedules stores both schedules in the fragment's argument bundle, and
 * they are read back from there on every access, so they persist with the fragment's arguments.
 * onCreateView builds the layout and the WeekView, wires the row clicks and draws once. After
 * that, refresh copies each switched-on schedule into the WeekView, uses an empty schedule for
 * each switched-off one, and redraws.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.schedule

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.domain.schedule.Schedule
import com.assaabloy.stg.cliq.go.android.main.keys.schedule.weekview.WeekView

open class ScheduleWeekViewFragment : Fragment() {

    private val logger = Logger(this, TAG)

    lateinit var programmedSwitch: SwitchCompat
    lateinit var desiredSwitch: SwitchCompat
    lateinit var weekView: WeekView

    /**
     * Read from the arguments on every access. A missing entry yields a fresh empty Schedule
     * rather than null, so refresh also works before setSchedules has been called.
     */
    private val desiredSchedule: Schedule
        get() = requireArguments().getSerializable(ARG_DESIRED_SCHEDULE) as Schedule? ?: Schedule()
    private val programmedSchedule: Schedule
        get() = requireArguments().getSerializable(ARG_PROGRAMMED_SCHEDULE) as Schedule? ?: Schedule()

    init {
        // Start with an empty argument bundle that is filled in later.
        arguments = Bundle()
    }

    /**
     * The logger.debug(...).let wrapper only logs the call. The block's last expression, rootView,
     * is the view that is returned.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        logger.debug(String.format("onCreateView(inflater=[%s], container=[%s], savedInstanceState=[%s])", inflater, container, savedInstanceState)).let {
            val weekViewContext = inflater.context

            val rootView = inflater.inflate(R.layout.fragment_key_schedule_weekview, container, false)

            val weekViewContainer = rootView.findViewById<FrameLayout>(R.id.frameLayout_fragmentKeyScheduleWeekView_weekViewContainer)

            val programmedScheduleButton = rootView.findViewById<LinearLayout>(R.id.linearLayout_fragmentKeyScheduleWeekView_programmed)
            val previewScheduleButton = rootView.findViewById<LinearLayout>(R.id.linearLayout_fragmentKeyScheduleWeekView_preview)
            programmedSwitch = rootView.findViewById(R.id.switchfragmentKeyScheduleWeekView_programmed)
            desiredSwitch = rootView.findViewById(R.id.switch_fragmentKeyScheduleWeekView_previewSwitch)

            // Mark both switches as activated
            programmedSwitch.isActivated = true
            desiredSwitch.isActivated = true

            // Clicking a row toggles its switch and refreshes the week view
            programmedScheduleButton.setOnClickListener {
                programmedSwitch.isChecked = !programmedSwitch.isChecked
                refresh()
            }

            previewScheduleButton.setOnClickListener {
                desiredSwitch.isChecked = !desiredSwitch.isChecked
                refresh()
            }

            weekView = WeekView(weekViewContext)
            weekView.layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT)

            weekViewContainer.addView(weekView)

            // Draws the schedules already stored in the arguments, because any refresh calls made
            // before weekView existed were skipped.
            refresh()

            rootView
        }

    /**
     * Does nothing until onCreateView has created weekView, so a call made before the view exists
     * is harmless. The isInitialized check covers only weekView; the switches are assigned earlier
     * in the same onCreateView, so they exist whenever weekView does.
     */
    open fun refresh() {
        if (this::weekView.isInitialized) {
            weekView.programmedSchedule = if (programmedSwitch.isChecked) programmedSchedule else Schedule()
            weekView.desiredSchedule = if (desiredSwitch.isChecked) desiredSchedule else Schedule()
            weekView.refreshSchedules()
        }
    }

    /**
     * Only stores the schedules and does not redraw. The caller must call refresh afterwards, as
     * the adapter's setSchedules does.
     */
    open fun setSchedules(programmed: Schedule, desired: Schedule) {
        val bundle = requireArguments()
        bundle.putSerializable(ARG_PROGRAMMED_SCHEDULE, programmed)
        bundle.putSerializable(ARG_DESIRED_SCHEDULE, desired)
    }

    companion object {
        const val TAG = "ScheduleWeekViewFragmen"
        const val ARG_DESIRED_SCHEDULE = "ScheduleWeekViewFragmen.ARG_DESIRED_SCHEDULE"
        const val ARG_PROGRAMMED_SCHEDULE = "ScheduleWeekViewFragmen.ARG_PROGRAMMED_SCHEDULE"
    }
}
