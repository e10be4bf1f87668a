/*
 * Shows a dialog for choosing weekdays plus a start and end time of day, either to create
 * intervals for several days or to edit one existing interval passed in the arguments.
 * onCreateDialog reads the arguments, wires the time buttons and day toggles, sets the initial
 * times and builds the AlertDialog. Every time change, and every toggle change outside edit mode,
 * runs validateInput, which shows an error text and enables or disables Save. On save, the result
 * goes into an Intent that is handed to the target fragment's onActivityResult. Times are minutes
 * since midnight, from 0 to 1440.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.schedule

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.format.DateFormat
import android.view.View
import android.widget.TextView
import android.widget.ToggleButton

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.ContextThemeWrapper
import androidx.fragment.app.DialogFragment

import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.domain.schedule.Schedule
import com.assaabloy.stg.cliq.go.android.domain.schedule.TimeInterval

import app.platform.CollectionUtils

import java.io.Serializable
import java.util.Calendar
import java.util.Locale

/**
 * This [DialogFragment] allows to specify weekdays and time of the day.
 * When an existing time interval is edited, it is passed via arguments.
 */
class TimeIntervalDialogFragment : DialogFragment() {

    companion object {
        const val TAG = "TimeIntervalDialogFragm"

        const val ARG_OLD_TIME_INTERVAL = "$TAG.ARG_OLD_TIME_INTERVAL"

        const val EXTRA_TIME_INTERVALS = "$TAG.EXTRA_TIME_INTERVALS"
        const val EXTRA_OLD_TIME_INTERVAL = "$TAG.EXTRA_OLD_TIME_INTERVAL"
        const val EXTRA_NEW_TIME_INTERVAL = "$TAG.EXTRA_NEW_TIME_INTERVAL"

        /**
         * Minutes since midnight: 8 * 60 = 480 is 08:00 and 17 * 60 = 1020 is 17:00.
         */
        private const val DEFAULT_START_TIME = 8 * 60
        private const val DEFAULT_END_TIME = 17 * 60

        /**
         * The result is used as an index into dayToggleButtons, so it must fall in 0..6 in the
         * same Monday-first order that setUpDayToggleButtons uses.
         */
        private val currentDayOfWeek: Int
            get() {
                return Schedule.calendarWeekDayToScheduleWeekDay(Calendar.getInstance().get(Calendar.DAY_OF_WEEK))
            }
    }

    /**
     * Tells the shared time-picker callback which of the two times it should update.
     */
    private enum class TimeIntervalEndPoint {
        START,
        END
    }

    /**
     * Gives tests access to private state and helpers that are otherwise unreachable.
     */
    object CallFromTestsOnly {
        @JvmStatic
        fun getDayToggleButtons(fragment: TimeIntervalDialogFragment): MutableList<ToggleButton> {
            return fragment.dayToggleButtons
        }

        @JvmStatic
        fun roundTo5Min(fragment: TimeIntervalDialogFragment, time: Int): Int {
            return fragment.roundTo5minResolution(time)
        }

        @JvmStatic
        fun setStartTime(fragment: TimeIntervalDialogFragment, time: Int) {
            fragment.setStartTime(time)
        }

        @JvmStatic
        fun setEndTime(fragment: TimeIntervalDialogFragment, time: Int) {
            fragment.setEndTime(time)
        }
    }

    private val logger = Logger(this, TAG)

    /**
     * Minutes since midnight; endTime may be 1440 to mean the end of the day.
     */
    private var startTime: Int = 0
    private var endTime: Int = 0

    // Hold reference to the save button from AlertDialog to handle save-button enabling/disabling
    lateinit var saveButton: TextView
    // Current enabled state of the save button; applied once the dialog is shown, since the button does not exist before
    private var saveEnabled = true

    lateinit var errorInfo: TextView
    lateinit var timeFromButton: TextView
    lateinit var timeToButton: TextView

    /**
     * Filled in Monday-to-Sunday order, so a button's index equals the day number stored in its
     * tag.
     */
    private val dayToggleButtons = mutableListOf<ToggleButton>()
    private var hourFormat24: Boolean = false

    /**
     * Non-null only in edit mode, when an existing interval was passed under
     * ARG_OLD_TIME_INTERVAL.
     */
    private var timeIntervalToEdit: TimeInterval? = null

    /**
     * Order matters here: errorInfo and the time buttons must exist before setStartTime and
     * setEndTime, because both write to a button and call validateInput, which writes to
     * errorInfo.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        logger.debug("onCreateDialog(savedInstanceState=[%s])".format(savedInstanceState))

        val context = requireContext()

        @SuppressLint("InflateParams")
        // dialogs are allowed to have null parents
        val contentView = View.inflate(context, R.layout.fragment_time_interval, null)

        errorInfo = contentView.findViewById(R.id.textView_fragmentTimeInterval_errorInfo)

        hourFormat24 = DateFormat.is24HourFormat(context)
        setUpTimeIntervalToEditIfInEditMode()
        setUpTimeButtons(contentView)

        val startMinute: Int
        val endMinute: Int
        if (isCurrentlyEditingTimeInterval()) {
            startMinute = timeIntervalToEdit!!.startTime
            endMinute = timeIntervalToEdit!!.endTime
        } else {
            startMinute = DEFAULT_START_TIME
            endMinute = DEFAULT_END_TIME
        }

        // The day toggles are not set up yet, so validateInput inside these calls sees no checked
        // day and shows the no-day error.
        setStartTime(startMinute)
        setEndTime(endMinute)

        setUpDayToggleButtons(contentView)
        // Re-validates now that a day is checked, replacing the interim no-day error.
        validateInput()

        val dialogBuilder = AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
        dialogBuilder.setTitle(getString(R.string.key_schedule_time_period))
        dialogBuilder.setView(contentView)
        dialogBuilder.setPositiveButton(R.string.action_save) { _, _ -> save() }
        dialogBuilder.setNegativeButton(R.string.action_cancel) { _, _ -> cancel() }
        val alertDialog = dialogBuilder.create()

        // The positive button only exists once the dialog is shown, so the state saved by
        // setSaveEnabled is applied here.
        alertDialog.setOnShowListener { saveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE); saveButton.setEnabled(saveEnabled) }

        return alertDialog
    }

    /**
     * The tag holds the day number that timeIntervals later reads back. In edit mode the button is
     * disabled and gets no listener, so the edited day cannot change.
     */
    private fun addDayToggleButton(rootView: View, buttonResourceId: Int, dayOfWeek: Int) {
        val button = rootView.findViewById<ToggleButton>(buttonResourceId)
        button.tag = dayOfWeek

        if (isCurrentlyEditingTimeInterval()) {
            // days selection is disabled during editing
            button.isEnabled = false
        } else {
            button.setOnCheckedChangeListener { _, _ -> validateInput() }
        }

        dayToggleButtons.add(button)
    }

    private fun setUpDayToggleButtons(rootView: View) {
        addDayToggleButton(rootView, R.id.toggleButton_fragmentTimeInterval_monday, 0)
        addDayToggleButton(rootView, R.id.toggleButton_fragmentTimeInterval_tuesday, 1)
        addDayToggleButton(rootView, R.id.toggleButton_fragmentTimeInterval_wednesday, 2)
        addDayToggleButton(rootView, R.id.toggleButton_fragmentTimeInterval_thursday, 3)
        addDayToggleButton(rootView, R.id.toggleButton_fragmentTimeInterval_friday, 4)
        addDayToggleButton(rootView, R.id.toggleButton_fragmentTimeInterval_saturday, 5)
        addDayToggleButton(rootView, R.id.toggleButton_fragmentTimeInterval_sunday, 6)

        // In create mode, checking the current day fires the listener added above, which runs
        // validateInput.
        val day: Int
        if (isCurrentlyEditingTimeInterval()) {
            day = timeIntervalToEdit!!.dayOfWeek
        } else {
            day = currentDayOfWeek
        }

        // the edited day, otherwise the current day by default
        dayToggleButtons[day].setChecked(true)
    }

    private fun setUpTimeButtons(rootView: View) {
        timeFromButton = rootView.findViewById(R.id.button_fragmentTimeInterval_from)
        timeToButton = rootView.findViewById(R.id.button_fragmentTimeInterval_to)

        timeFromButton.setOnClickListener { displayTimePicker(TimeIntervalEndPoint.START) }
        timeToButton.setOnClickListener { displayTimePicker(TimeIntervalEndPoint.END) }
    }

    /**
     * The picker opens at the current value, and initialTime / 60 % 24 maps 1440 to hour 0. For
     * example, an end time of 1440 opens at 00:00, and choosing 00:00 again for the end maps back
     * to 1440.
     */
    private fun displayTimePicker(timeIntervalEndPoint: TimeIntervalEndPoint) {
        val timeListener = TimePickerDialog.OnTimeSetListener { view, hourOfDay, minute ->
            logger.verbose("onTimeSet(view=[%s], hourOfDay=[%d], minute=[%d]".format(Locale.ROOT, view, hourOfDay, minute))
            val time = roundTo5minResolution(hourOfDay * 60 + minute)
            if (timeIntervalEndPoint == TimeIntervalEndPoint.START) {
                setStartTime(time)
            } else {
                // midnight as end point means the end of the day
                setEndTime(if (time == 0) 1440 else time)
            }
        }

        val initialTime = if (timeIntervalEndPoint == TimeIntervalEndPoint.START) startTime else endTime
        val timePickerDialog = TimePickerDialog(
                ContextThemeWrapper(requireContext(), R.style.AppCompatDialogStyle),
                timeListener,
                initialTime / 60 % 24,
                initialTime % 60,
                hourFormat24
        )
        timePickerDialog.show()
    }

    /**
     * Rounds to the nearest multiple of 5, with remainders 3 and 4 rounding up. For example, 62
     * gives 60 and 63 gives 65. 1438 (23:58) gives 1440, which is valid as an end time but always
     * invalid as a start time.
     */
    private fun roundTo5minResolution(minutes: Int): Int {
        val modulo = minutes % 5
        return minutes - modulo + (if (modulo < 3) 0 else 5)
    }

    /**
     * The cast yields null when the key is absent, which leaves the fragment in create mode.
     */
    private fun setUpTimeIntervalToEditIfInEditMode() {
        if (arguments != null) {
            timeIntervalToEdit = arguments!!.getSerializable(ARG_OLD_TIME_INTERVAL) as TimeInterval?
        }
    }

    private fun isCurrentlyEditingTimeInterval(): Boolean {
        return timeIntervalToEdit != null
    }

    // A time interval is valid when it starts before it ends and lies within one day.
    private fun isTimeIntervalValid(): Boolean {
        // For example, 480..1020 is valid. 1020..480 is not, and neither is 1440..1440, because
        // start must be strictly less than end.
        return startTime < endTime && startTime >= 0 && endTime <= 1440
    }

    private fun setStartTime(timeInMinutes: Int) {
        startTime = timeInMinutes
        timeFromButton.text = timeToReadableFormat(timeInMinutes)
        validateInput()
    }

    private fun setEndTime(timeInMinutes: Int) {
        endTime = timeInMinutes
        timeToButton.text = timeToReadableFormat(timeInMinutes)
        validateInput()
    }

    /**
     * Follows the device's 12/24-hour setting, read once in onCreateDialog.
     */
    private fun timeToReadableFormat(timeInMinutes: Int): String {
        return if (hourFormat24)
            TimeInterval.minuteOfDayTo24HourFormat(timeInMinutes)
        else
            TimeInterval.minuteOfDayToAmPmFormat(timeInMinutes)
    }

    private fun isAnyDaySelected(): Boolean {
        for (toggleButton in dayToggleButtons) {
            if (toggleButton.isChecked) {
                // at least one day is selected
                return true
            }
        }

        // no day is selected
        return false
    }

    /**
     * The no-day error takes precedence over the invalid-period error. Both error cases fall
     * through to show errorInfo and disable Save.
     */
    private fun validateInput() {
        val noDaySelected = !isAnyDaySelected()
        val invalidPeriod = !isTimeIntervalValid()

        if (noDaySelected) {
            errorInfo.setText(R.string.key_schedule_error_no_day)
        } else if (invalidPeriod) {
            errorInfo.setText(R.string.key_schedule_error_invalid_period)
        } else {
            // no more error indication
            errorInfo.visibility = View.INVISIBLE
            setSaveEnabled(true)
            return
        }

        errorInfo.visibility = View.VISIBLE
        setSaveEnabled(false)
    }

    /**
     * Remembers the state even before the button exists, so onShow can apply it later.
     */
    private fun setSaveEnabled(value: Boolean) {
        saveEnabled = value

        // the save button is only set once the dialog is shown
        if (::saveButton.isInitialized) {
            saveButton.setEnabled(value)
        }
    }

    /**
     * @return List of [TimeInterval] with same time interval for all days which are selected
     */
    private val timeIntervals: List<TimeInterval>
        get() {
            val timeIntervalList = mutableListOf<TimeInterval>()

            dayToggleButtons
                    .filter { it.isChecked }
                    .mapTo(timeIntervalList) { TimeInterval(it.tag as Int, startTime, endTime) }

            return timeIntervalList
        }

    /**
     * Cancel provided changes and close the [Dialog]
     */
    private fun cancel() {
        dismiss()
    }

    /**
     * Re-checks the same conditions as validateInput and does nothing if they fail. In edit mode
     * it sends the old interval plus one new interval on the same day. Otherwise it sends all
     * selected intervals under EXTRA_TIME_INTERVALS. The result is delivered after dismiss, and
     * only if a target fragment is set.
     */
    private fun save() {
        if (isTimeIntervalValid() && isAnyDaySelected()) {
            val data = Intent()
            val extraKey: String

            val extraValue: Serializable =
                    if (isCurrentlyEditingTimeInterval()) {
                        data.putExtra(EXTRA_OLD_TIME_INTERVAL, timeIntervalToEdit)
                        extraKey = EXTRA_NEW_TIME_INTERVAL

                        TimeInterval(timeIntervalToEdit!!.dayOfWeek, startTime, endTime)
                    } else {
                        extraKey = EXTRA_TIME_INTERVALS

                        // The list is passed through CollectionUtils.asArrayList so that it can be
                        // stored as the Serializable extra value.
                        CollectionUtils.asArrayList(timeIntervals)
                    }

            data.putExtra(extraKey, extraValue)
            dismiss()
            targetFragment?.onActivityResult(targetRequestCode, Activity.RESULT_OK, data)
        }
    }
}
