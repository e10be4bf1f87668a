/*
 * Lets the user edit the access schedule of a key being handed out, as one step of a wizard. Two
 * schedules are kept: the programmed one, parsed from the key and only read, and the desired one,
 * which every edit changes before refresh pushes both to the pager adapter. Adding and editing go
 * through a time interval dialog whose result comes back through onActivityResult with a request
 * code. A switch row toggles between a full-week schedule and the programmed one, and
 * onSaveWizardState hands the desired schedule to the shared view model.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.handout

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.activityViewModels
import androidx.viewpager.widget.ViewPager
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.schedule.Schedule
import com.assaabloy.stg.cliq.go.android.domain.schedule.TimeInterval
import com.assaabloy.stg.cliq.go.android.main.SlidingTabLayout
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.keys.schedule.ScheduleActionListener
import com.assaabloy.stg.cliq.go.android.main.keys.schedule.ScheduleListViewFragment
import com.assaabloy.stg.cliq.go.android.main.keys.schedule.SchedulePagerAdapter
import com.assaabloy.stg.cliq.go.android.main.keys.schedule.ScheduleWeekViewFragment
import com.assaabloy.stg.cliq.go.android.main.keys.schedule.TimeIntervalDialogFragment
import com.assaabloy.stg.cliq.go.android.main.util.KeyScheduleUtil
import com.assaabloy.stg.cliq.go.android.main.util.gone
import com.assaabloy.stg.cliq.go.android.main.util.visible
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStateHandler
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment
import java.util.Locale

class KeyHandOutScheduleSelectionFragment : WizardStepFragment(TAG, R.layout.fragment_handout_schedule), ScheduleActionListener {

    companion object {
        const val TAG = "KeyHandOutScheduleSelec"
        /**
         * Request codes passed to the dialog as its target request code, so onActivityResult can
         * tell an add result from an edit result.
         */
        private const val REQUEST_ADD_TIME_PERIOD = 1001
        private const val REQUEST_EDIT_TIME_PERIOD = 1002
    }

    private lateinit var schedulePagerAdapter: SchedulePagerAdapter
    /**
     * Holds the user's edits and is changed in place; set in onViewCreated, so no method that
     * touches it may run before the view exists.
     */
    private lateinit var desiredSchedule: Schedule
    private lateinit var programmedSchedule: Schedule
    private val viewModel: KeyHandOutViewModel by activityViewModels()
    override val stepTitleResourceId: Int = R.string.generic_schedule

    /**
     * An empty list is ignored with no refresh, so a dialog that returns no intervals leaves the
     * pager untouched.
     */
    private fun addTimeIntervals(timeIntervals: List<TimeInterval>) {
        if (timeIntervals.isNotEmpty()) {
            for (timeInterval in timeIntervals) {
                desiredSchedule.addTimeInterval(timeInterval)
            }
            refresh()
        }
    }

    /**
     * Every change to desiredSchedule is followed by this call, so the list and week tabs show the
     * programmed and desired schedules together.
     */
    private fun refresh() {
        schedulePagerAdapter.setSchedules(programmedSchedule, desiredSchedule)
    }

    private fun removeTimeInterval(timeInterval: TimeInterval) {
        desiredSchedule.removeTimeInterval(timeInterval)
        refresh()
    }

    private fun replaceTimeInterval(oldTimeInterval: TimeInterval, newTimeInterval: TimeInterval) {
        // Equal intervals mean the dialog returned no change, so nothing is removed, added or
        // redrawn; otherwise the old interval is removed before the new one is added.
        if (oldTimeInterval != newTimeInterval) {
            desiredSchedule.removeTimeInterval(oldTimeInterval)
            desiredSchedule.addTimeInterval(newTimeInterval)
            refresh()
        }
    }

    private fun showAddDialog() {
        showDialog(REQUEST_ADD_TIME_PERIOD, Bundle())
    }

    /**
     * Any dialog already shown under the same tag is removed in the same transaction, so only one
     * is open, and the back stack entry lets the back key close it.
     */
    private fun showDialog(requestCode: Int, arguments: Bundle) {
        val fragmentTransaction = parentFragmentManager.beginTransaction()
        val existingFragment =
            parentFragmentManager.findFragmentByTag("TimeIntervalDialogFragm")
        if (existingFragment != null) {
            fragmentTransaction.remove(existingFragment)
        }
        fragmentTransaction.addToBackStack("TimeIntervalDialogFragm")
        val dialogFragment = TimeIntervalDialogFragment()
        // The target fragment and request code send the dialog's result back to onActivityResult
        // here with the matching request code.
        dialogFragment.setTargetFragment(this, requestCode)
        dialogFragment.arguments = arguments
        dialogFragment.isCancelable = true
        dialogFragment.show(fragmentTransaction, "TimeIntervalDialogFragm")
    }

    private fun showEditDialog(timeInterval: TimeInterval) {
        val arguments = Bundle()
        arguments.putSerializable(
            "TimeIntervalDialogFragm.ARG_OLD_TIME_INTERVAL",
            timeInterval
        )
        showDialog(REQUEST_EDIT_TIME_PERIOD, arguments)
    }

    /**
     * Hides the interval list and the add button, shows the no-schedule text and unchecks the
     * switch; turnOnSchedule does the exact reverse.
     */
    private fun turnOffSchedule() {
        requireView().findViewById<LinearLayout>(R.id.linearLayout_fragmentHandoutSchedule_content).gone()
        requireView().findViewById<TextView>(R.id.textView_fragmentHandoutSchedulefragment_noScheduleInfo).visible()
        requireView().findViewById<Button>(R.id.button_fragmentHandoutSchedule_addTimeInterval).gone()
        requireView().findViewById<SwitchCompat>(R.id.switch_fragmentHandoutSchedule_positiveSwitch).isChecked = false
    }

    private fun turnOnSchedule() {
        requireView().findViewById<LinearLayout>(R.id.linearLayout_fragmentHandoutSchedule_content).visible()
        requireView().findViewById<TextView>(R.id.textView_fragmentHandoutSchedulefragment_noScheduleInfo).gone()
        requireView().findViewById<Button>(R.id.button_fragmentHandoutSchedule_addTimeInterval).visible()
        requireView().findViewById<SwitchCompat>(R.id.switch_fragmentHandoutSchedule_positiveSwitch).isChecked = true
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_ADD_TIME_PERIOD -> {
                // A cancelled dialog or a missing result intent is only logged, and the schedule
                // is kept as it was.
                if (resultCode != Activity.RESULT_OK || data == null) {
                    logger.debug(String.format(Locale.ROOT, "Did not add time period (result = %d)", resultCode))
                } else {
                    @Suppress("UNCHECKED_CAST")
                    val timeIntervals = data.getSerializableExtra("TimeIntervalDialogFragm.EXTRA_TIME_INTERVALS") as List<TimeInterval>
                    addTimeIntervals(timeIntervals)
                }
            }

            REQUEST_EDIT_TIME_PERIOD -> {
                // Returns early for the same reasons as the add case, so neither extra is read
                // unless the result is OK.
                if (resultCode != Activity.RESULT_OK || data == null) {
                    logger.debug(String.format(Locale.ROOT, "Did not edit time period (result = %d)", resultCode))
                    return
                }
                val oldTimeInterval = data.getSerializableExtra(
                    "TimeIntervalDialogFragm.EXTRA_OLD_TIME_INTERVAL"
                ) as TimeInterval
                val newTimeInterval = data.getSerializableExtra(
                    "TimeIntervalDialogFragm.EXTRA_NEW_TIME_INTERVAL"
                ) as TimeInterval
                replaceTimeInterval(oldTimeInterval, newTimeInterval)
            }

            else -> {
                // Request codes this fragment did not start are passed on to the base class.
                super.onActivityResult(requestCode, resultCode, data)
            }
        }
    }

    override fun onAddTimeInterval() {
        showAddDialog()
    }

    override fun onEditTimeInterval(timeInterval: TimeInterval) {
        showEditDialog(timeInterval)
    }

    override fun onRemoveTimeInterval(timeInterval: TimeInterval) {
        removeTimeInterval(timeInterval)
    }

    override fun onResume() {
        super.onResume()
        BehaviourTracker.trackScreen("Key Hand Out :: Schedule Setup")
    }

    /**
     * Stores the same Schedule instance in the view model, so when the step's view is created
     * again it can reuse these edits instead of reparsing the key.
     */
    override fun onSaveWizardState(wizardStateHandler: WizardStateHandler) {
        viewModel.desiredSchedule = desiredSchedule
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        with (requireView()) {
            findViewById<Button>(R.id.button_fragmentHandoutSchedule_addTimeInterval).setOnClickListener { showAddDialog() }
            // The adapter is created here and must exist before refresh is called below; it also
            // listens for page changes from the tab layout.
            schedulePagerAdapter = SchedulePagerAdapter(childFragmentManager, ScheduleListViewFragment(), ScheduleWeekViewFragment())
            findViewById<ViewPager>(R.id.viewPager_fragmentHandoutSchedule).adapter = schedulePagerAdapter;
            findViewById<SlidingTabLayout>(R.id.slidingTabLayout_fragmentHandoutSchedule).setViewPager(findViewById<ViewPager>(R.id.viewPager_fragmentHandoutSchedule))
            findViewById<SlidingTabLayout>(R.id.slidingTabLayout_fragmentHandoutSchedule).setOnPageChangeListener(schedulePagerAdapter)
            findViewById<RelativeLayout>(R.id.relativeLayout_fragmentHandoutSchedule_switchContainer).setOnClickListener(useScheduleCheckboxListener)
        }

        val keyToHandOut = viewModel.keyToHandOut
        // If the view model already holds a desired schedule from an earlier pass, it wins;
        // otherwise the key's raw desired intervals are parsed, so leaving and returning to this
        // step keeps the user's edits.
        desiredSchedule = if (viewModel.hasDesiredSchedule) viewModel.desiredSchedule else KeyScheduleUtil.parseRawIntervalsToSchedule(keyToHandOut.schedule.desiredIntervals)
        val rawProgrammedIntervals = keyToHandOut.schedule.programmedIntervals
        programmedSchedule = KeyScheduleUtil.parseRawIntervalsToSchedule(rawProgrammedIntervals)
        // A full-week desired schedule is shown as the switch being off with the no-schedule text;
        // any narrower schedule shows the switch on with its intervals.
        if (desiredSchedule.isFullWeekSchedule) {
            turnOffSchedule()
        } else {
            turnOnSchedule()
        }
        refresh()

        // The base class is called only after both schedules and the view state are set up.
        super.onViewCreated(view, savedInstanceState)
    }

    // Switching the schedule off grants full-week access; switching it on restores the programmed schedule.
    private val useScheduleCheckboxListener = object : View.OnClickListener {
        override fun onClick(view: View) {
            logger.debug(String.format("onClick(view=[%s])", view))
            val useScheduleCheckbox = requireView().findViewById<SwitchCompat>(R.id.switch_fragmentHandoutSchedule_positiveSwitch)

            // The switch is read before turnOffSchedule or turnOnSchedule sets it, so it gives the
            // state from before this click: checked means the user is switching the schedule off.
            if (useScheduleCheckbox.isChecked) {
                turnOffSchedule()
                setDesiredScheduleToFullWeek();
            } else {
                turnOnSchedule()
                setDesiredScheduleToProgrammedSchedule();
            }
        }

        // Clears the desired intervals and copies in every programmed interval, dropping all edits
        // made while the schedule was on.
        private fun setDesiredScheduleToProgrammedSchedule() {
            desiredSchedule.removeAllTimeIntervals()
            desiredSchedule.addAllTimeIntervals(programmedSchedule)
            refresh()
        }

        // Replaces all desired intervals with the seven-day always schedule, which is also what
        // makes isFullWeekSchedule choose the off state when the view is created again.
        private fun setDesiredScheduleToFullWeek() {
            desiredSchedule.removeAllTimeIntervals()
            val sevenDayAlwaysSchedule: Schedule = Schedule.createSevenDayAlwaysSchedule()
            desiredSchedule.addAllTimeIntervals(sevenDayAlwaysSchedule)
            refresh()
        }
    }
}
