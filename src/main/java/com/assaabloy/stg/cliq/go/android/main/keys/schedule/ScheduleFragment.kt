/*
 * Lets the user edit one key's access schedule and send it to be saved. onCreateView loads the key
 * named by the ARG_UUID argument, parses its desired and programmed intervals into Schedule
 * objects, and keeps a copy of the desired schedule as a baseline. Add, edit, remove, clear and
 * on/off-switch actions change desiredSchedule in place, and each change is followed by refresh(),
 * which updates the pager and the Save button. The add and edit dialogs report back through
 * onActivityResult using request codes. save() starts a service, and the outcome comes back as
 * event bus events. onCreateView must run before any other member touches the lateinit fields.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.schedule

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepository
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.domain.schedule.Schedule
import com.assaabloy.stg.cliq.go.android.domain.schedule.TimeInterval
import com.assaabloy.stg.cliq.go.android.main.SlidingTabLayout
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyHandoutFailed
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyScheduleFailed
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyScheduleSucceeded
import com.assaabloy.stg.cliq.go.android.main.keys.services.KeyIntentServiceIntentFactory
import com.assaabloy.stg.cliq.go.android.main.util.getProgressDialog
import com.assaabloy.stg.cliq.go.android.main.util.gone
import com.assaabloy.stg.cliq.go.android.main.util.showFailureDialog
import com.assaabloy.stg.cliq.go.android.main.util.showProgressDialog
import com.assaabloy.stg.cliq.go.android.main.util.visible
import com.assaabloy.stg.cliq.go.android.main.util.KeyScheduleUtil
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import java.util.Locale

class ScheduleFragment : Fragment(),
    ClearTimeIntervalsDialogFragment.ClearTimeIntervalsDialogListener, ScheduleActionListener {

    /**
     * Holds the same value, 1001, as the private REQUEST_ADD_TIME_PERIOD, so code outside the
     * class can call onActivityResult with the add request code.
     */
    object CallFromTestsOnly {
        const val REQUEST_ADD_TIME_PERIOD = 1001
    }

    private val logger = Logger(this, TAG)

    private val keyRepository: Repository<KeyDto> = KeyRepository
    /**
     * The working copy that every edit changes in place and that save() sends.
     */
    private lateinit var desiredSchedule: Schedule
    /**
     * Snapshot taken when the view is created; it is only compared against desiredSchedule to
     * decide whether Save is enabled.
     */
    private lateinit var originalDesiredSchedule: Schedule
    /**
     * Intervals currently on the key; the pager shows them, and turning the switch back on copies
     * them into desiredSchedule.
     */
    private lateinit var programmedSchedule: Schedule

    private lateinit var schedulePagerAdapter: SchedulePagerAdapter
    private lateinit var saveButton: Button
    private lateinit var useScheduleSwitch: SwitchCompat
    private lateinit var contentCover: View

    /**
     * An empty list changes nothing, so the refresh is skipped.
     */
    private fun addTimeIntervals(timeIntervals: List<TimeInterval>) {
        if (timeIntervals.isNotEmpty()) {
            timeIntervals.forEach {
                desiredSchedule.addTimeInterval(it)
            }
            refresh()
        }
    }

    private fun clearSchedule() {
        desiredSchedule.removeAllTimeIntervals()
        refresh()
    }

    private fun getKeyUuid() = requireArguments().getString(ARG_UUID)

    /**
     * Every mutation of desiredSchedule must end here, or the pager, Save button and menu show
     * stale state.
     */
    private fun refresh() {
        schedulePagerAdapter.setSchedules(programmedSchedule, desiredSchedule)
        // Save stays enabled only while the edited schedule differs from the snapshot, so adding
        // and then removing the same interval turns it off again.
        saveButton.isEnabled = originalDesiredSchedule != desiredSchedule
        // Makes the system call onPrepareOptionsMenu again, so the clear action hides once the
        // schedule becomes empty.
        requireActivity().invalidateOptionsMenu()
    }

    private fun removeTimeInterval(timeInterval: TimeInterval) {
        desiredSchedule.removeTimeInterval(timeInterval)
        refresh()
    }

    /**
     * The remove runs before the add so the old interval does not stay next to its replacement; an
     * unchanged interval causes no refresh.
     */
    private fun replaceTimeInterval(oldTimeInterval: TimeInterval, newTimeInterval: TimeInterval) {
        if (oldTimeInterval != newTimeInterval) {
            desiredSchedule.removeTimeInterval(oldTimeInterval)
            desiredSchedule.addTimeInterval(newTimeInterval)
            refresh()
        }
    }

    private fun showAddDialog() {
        showDialog(REQUEST_ADD_TIME_PERIOD, Bundle())
    }

    private fun showClearScheduleDialog() {
        val dialogFragment = ClearTimeIntervalsDialogFragment().apply {
            setListener(this@ScheduleFragment)
        }
        // This tag must match the one onClearTimeIntervalsDialogPositiveClick looks up to dismiss
        // the dialog.
        dialogFragment.show(parentFragmentManager, "ClearTimeIntervalsDialo")
    }

    /**
     * Removes any dialog still shown under the same tag, in the same transaction that shows the
     * new one. It puts the transaction on the back stack and sets this fragment as the target with
     * requestCode, so the dialog's result reaches onActivityResult.
     */
    private fun showDialog(requestCode: Int, arguments: Bundle) {
        parentFragmentManager.apply {
            val fragmentTransaction = beginTransaction()
            val prev = findFragmentByTag("TimeIntervalDialogFragm")
            if (prev != null) {
                fragmentTransaction.remove(prev)
            }
            fragmentTransaction.addToBackStack("TimeIntervalDialogFragm")
            with(TimeIntervalDialogFragment().apply {
                setTargetFragment(this@ScheduleFragment, requestCode)
                this.arguments = arguments
                isCancelable = true
            }) {
                show(fragmentTransaction, "TimeIntervalDialogFragm")
            }
        }
    }

    private fun showEditDialog(timeInterval: TimeInterval) {
        val args = Bundle().apply {
            // onActivityResult later reads the old interval back from the result extras so
            // replaceTimeInterval knows which one to remove.
            putSerializable("TimeIntervalDialogFragm.ARG_OLD_TIME_INTERVAL", timeInterval)
        }
        showDialog(REQUEST_EDIT_TIME_PERIOD, args)
    }

    private fun turnOffSchedule() {
        // The cover is shown while the schedule is off. onPrepareOptionsMenu and the switch
        // listener both read the switch state set here.
        contentCover.visible()
        useScheduleSwitch.isChecked = false
    }

    private fun turnOnSchedule() {
        contentCover.gone()
        useScheduleSwitch.isChecked = true
    }

    /**
     * An add result is used only with RESULT_OK and a non-null intent; any other result is just
     * logged. An edit result swaps the old interval for the new one.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            REQUEST_ADD_TIME_PERIOD ->
                if (resultCode == Activity.RESULT_OK && data != null) {
                    val timeIntervals =
                        data.getSerializableExtra("TimeIntervalDialogFragm.EXTRA_TIME_INTERVALS") as List<TimeInterval>
                    addTimeIntervals(timeIntervals)
                } else {
                    logger.debug(
                        String.format(
                            Locale.ROOT,
                            "Did not add time period (result = %d)",
                            resultCode
                        )
                    )
                }

            REQUEST_EDIT_TIME_PERIOD -> {
                val oldTimeInterval =
                    data!!.getSerializableExtra("TimeIntervalDialogFragm.EXTRA_OLD_TIME_INTERVAL") as TimeInterval
                val newTimeInterval =
                    data.getSerializableExtra("TimeIntervalDialogFragm.EXTRA_NEW_TIME_INTERVAL") as TimeInterval

                replaceTimeInterval(oldTimeInterval, newTimeInterval)
            }

            else -> super.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onAddTimeInterval() {
        showAddDialog()
    }

    override fun onClearTimeIntervalsDialogPositiveClick() {
        logger.debug("onClearTimeIntervalsDialogPositiveClick()")
        clearSchedule()
        // The dialog is looked up by its tag; the nullable cast means nothing happens if it is
        // already gone.
        val fragment =
            parentFragmentManager.findFragmentByTag("ClearTimeIntervalsDialo")
        (fragment as DialogFragment?)?.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.debug(String.format("onCreate(savedInstanceState=[%s])", savedInstanceState))
        // Without this call, onCreateOptionsMenu and onPrepareOptionsMenu would not be called for
        // this fragment.
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        logger.debug(String.format("onCreateOptionsMenu(menu=[%s], inflater=[%s])", menu, inflater))
        inflater.inflate(R.menu.key_schedule_actions, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        logger.debug(
            String.format(
                "onCreateView(inflater=[%s], container=[%s], savedInstanceState=[%s])",
                inflater,
                container,
                savedInstanceState
            )
        )

        // The schedule content is placed inside a shared wrapper layout that holds the switch and
        // the Save and Cancel buttons.
        val optionsSelectionView = inflater.inflate(
            R.layout.fragment_options_selection,
            container,
            false
        )
        val contentView: View =
            inflater.inflate(R.layout.fragment_key_schedule, container, false)
        optionsSelectionView.findViewById<ViewGroup>(R.id.frameLayout_fragmentOptionsSelection_container)
            .addView(contentView)
        retainInstance = true

        contentCover =
            contentView.findViewById(R.id.linearLayout_fragmentKeySchedule_scheduleDescriptionContainer)

        schedulePagerAdapter = SchedulePagerAdapter(
            childFragmentManager,
            ScheduleListViewFragment(),
            ScheduleWeekViewFragment()
        )

        with(contentView) {
            // The sliding tabs follow the pager, and the adapter also receives page change
            // callbacks.
            findViewById<ViewPager>(R.id.viewPager_fragmentKeySchedule).also {
                it.adapter = schedulePagerAdapter
            }.also { viewPager ->
                findViewById<SlidingTabLayout>(R.id.slidingTabs_fragmentKeySchedule).apply {
                    setViewPager(viewPager)
                    setOnPageChangeListener(schedulePagerAdapter)
                }
            }
        }

        useScheduleSwitch =
            optionsSelectionView.findViewById(R.id.switch_fragmentKeySchedule_positive)
        // The click listener is on the container around the switch, and it toggles the schedule
        // based on the switch's current state.
        optionsSelectionView.findViewById<View>(R.id.relativeLayout_fragmentKeySchedule_switchContainer)
            .setOnClickListener(ScheduleUseSwitchClickListener(this))

        saveButton = optionsSelectionView.findViewById(R.id.button_fragmentOptionsSelection_save)
        saveButton.setOnClickListener { save() }

        val cancelButton =
            optionsSelectionView.findViewById<Button>(R.id.button_fragmentOptionsSelection_cancel)
        // Cancel leaves through a back press, so unsaved edits are dropped.
        cancelButton.setOnClickListener { requireActivity().onBackPressed() }

        val keyDto = keyRepository.nullSafeGet(getKeyUuid())
        keyDto.schedule.let {
            desiredSchedule = KeyScheduleUtil.parseRawIntervalsToSchedule(it.desiredIntervals)
            // The copy keeps later in-place edits of desiredSchedule from also changing the
            // baseline.
            originalDesiredSchedule = desiredSchedule.copy()
            programmedSchedule = KeyScheduleUtil.parseRawIntervalsToSchedule(it.programmedIntervals)
        }

        // A full-week schedule is shown as the switch being off.
        if (desiredSchedule.isFullWeekSchedule) {
            turnOffSchedule()
        } else {
            turnOnSchedule()
        }

        // Registration is paired with the unregister in onDestroyView. The "if not registered"
        // check avoids registering twice when the view is created again.
        EventBusProvider.registerIfNotRegistered(this)
        refresh()
        return optionsSelectionView
    }

    override fun onDestroyView() {
        logger.debug("onDestroyView()")
        EventBusProvider.unregister(this)
        super.onDestroyView()
    }

    override fun onEditTimeInterval(timeInterval: TimeInterval) {
        showEditDialog(timeInterval)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EditKeyHandoutFailed) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        showFailureDialog(event.errorCode, true)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EditKeyScheduleFailed) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        showFailureDialog(event.errorCode, true)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEvent(event: EditKeyScheduleSucceeded) {
        logger.debug(String.format("onEvent(event=[%s])", event))
        // If no progress dialog is found, nothing happens and the activity stays open. Otherwise
        // the activity finishes with RESULT_OK after the saved message is shown.
        getProgressDialog()?.showSaved(getString(R.string.generic_saving_succeeded)) {
            with(requireActivity()) {
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        logger.debug(String.format("onOptionsItemSelected(item=[%s])", item))
        return when (item.itemId) {
            R.id.action_add_schedule_time_interval -> {
                showAddDialog()
                true
            }

            R.id.action_clear_all_schedule_time_intervals -> {
                showClearScheduleDialog()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * With the switch off, both actions are hidden. With it on, add is always visible, and clear
     * is visible only when there is at least one interval.
     */
    override fun onPrepareOptionsMenu(menu: Menu) {
        super.onPrepareOptionsMenu(menu)

        val scheduleEnabled = useScheduleSwitch.isChecked
        val scheduleIsEmpty = desiredSchedule.isEmpty
        menu.findItem(R.id.action_clear_all_schedule_time_intervals).isVisible =
            scheduleEnabled && !scheduleIsEmpty
        menu.findItem(R.id.action_add_schedule_time_interval).isVisible = scheduleEnabled
    }

    override fun onRemoveTimeInterval(timeInterval: TimeInterval) {
        removeTimeInterval(timeInterval)
    }

    override fun onResume() {
        super.onResume()
        BehaviourTracker.trackScreen("Key Details :: Schedule Edit")
    }

    /**
     * The key UUID and desiredSchedule go to a background service. Success or failure comes back
     * through the onEvent handlers, which close or keep the progress flow.
     */
    fun save() {
        logger.debug(
            """|Trying to save schedule:
                   |$desiredSchedule""".trimMargin()
        )

        showProgressDialog()
        requireContext().startService(
            KeyIntentServiceIntentFactory.createActionEditKeyScheduleIntent(
                getKeyUuid(),
                desiredSchedule
            )
        )
    }

    /**
     * A checked switch means the schedule is on. Clicking it then sets the desired schedule to all
     * days and all times. Clicking an unchecked switch restores the programmed intervals, and
     * local edits are lost either way.
     */
    class ScheduleUseSwitchClickListener(private val fragment: ScheduleFragment) :
        View.OnClickListener {
        override fun onClick(view: View) {
            fragment.logger.debug(String.format("onClick(view=[%s])", view))
            if (fragment.useScheduleSwitch.isChecked) {
                fragment.turnOffSchedule()
                setDesiredScheduleToFullWeek()
            } else {
                fragment.turnOnSchedule()
                setDesiredScheduleToProgrammedSchedule()
            }
        }

        private fun setDesiredScheduleToFullWeek() {
            // Clearing first makes the result exactly the seven-day template instead of a merge
            // with earlier intervals.
            fragment.desiredSchedule.removeAllTimeIntervals()
            val schedule = Schedule.createSevenDayAlwaysSchedule()
            fragment.desiredSchedule.addAllTimeIntervals(schedule)
            fragment.refresh()
        }

        private fun setDesiredScheduleToProgrammedSchedule() {
            fragment.desiredSchedule.removeAllTimeIntervals()
            fragment.desiredSchedule.addAllTimeIntervals(fragment.programmedSchedule)
            fragment.refresh()
        }
    }

    companion object {
        const val ARG_UUID: String = "ScheduleFragment.ARG_UUID"
        const val TAG: String = "ScheduleFragment"

        /**
         * These request codes tell add results apart from edit results in onActivityResult.
         */
        private const val REQUEST_ADD_TIME_PERIOD = 1001
        private const val REQUEST_EDIT_TIME_PERIOD = 1002
    }
}
