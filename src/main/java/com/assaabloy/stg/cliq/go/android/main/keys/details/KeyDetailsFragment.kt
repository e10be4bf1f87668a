/*
 * Shows one key's details, identified by a UUID read from the fragment arguments, and lets the
 * user edit or act on that key. onViewCreated passes the UUID to KeyDetailsViewModel, attaches the
 * cylinder list adapter, subscribes to three LiveData streams and registers the result launchers.
 * onResume starts a refresh and registers the view model's listeners, and onPause unregisters
 * them. Each KeyDto emission repaints the header sections, edit icons, click listeners and options
 * menu, and updates the key icon handler according to the connection state. Schedule, validity and
 * access edits return through launchers that refresh on RESULT_OK, while block, unblock and copy
 * start plain activities and naming or hand-in open dialogs.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.details

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import com.assaabloy.stg.cliq.android.common.util.ContextProvider
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.domain.ScheduleDto
import com.assaabloy.stg.cliq.go.android.domain.SimpleDate
import com.assaabloy.stg.cliq.go.android.domain.ValidityTuple
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.keys.access.KeyEditCylinderAccessActivity
import com.assaabloy.stg.cliq.go.android.main.keys.block.BlockKeyActivity
import com.assaabloy.stg.cliq.go.android.main.keys.copy.KeyCopyActivity
import com.assaabloy.stg.cliq.go.android.main.keys.schedule.ScheduleActivity
import com.assaabloy.stg.cliq.go.android.main.keys.unblock.UnblockKeyActivity
import com.assaabloy.stg.cliq.go.android.main.keys.validity.KeyValidityActivity
import com.assaabloy.stg.cliq.go.android.main.util.AffectedCylindersCalculator
import com.assaabloy.stg.cliq.go.android.main.util.DateTimeUtil
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil
import com.assaabloy.stg.cliq.go.android.main.util.KeyValidityUtil
import com.assaabloy.stg.cliq.go.android.main.util.getQuantityString
import com.assaabloy.stg.cliq.go.android.main.util.setEmptyOnClickListener
import com.assaabloy.stg.cliq.go.android.main.util.setDrawableColor
import com.assaabloy.stg.cliq.go.android.main.util.gone
import com.assaabloy.stg.cliq.go.android.main.util.visible
import com.assaabloy.stg.cliq.go.android.main.util.showIfElseGone
import com.assaabloy.stg.cliq.go.android.main.util.showFailureDialog
import com.assaabloy.stg.cliq.go.android.main.util.showSuccessDialog
import com.assaabloy.stg.cliq.go.android.main.util.getColor
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The layout is inflated by the Fragment constructor argument, so there is no onCreateView
 * override and the views exist from onViewCreated onwards.
 */
class KeyDetailsFragment : Fragment(R.layout.fragment_key_details) {

    /**
     * Resolved on first access, so the arguments bundle must already be attached. requireArguments
     * throws if there is no bundle, and a missing ARG_UUID entry also throws.
     */
    private val keyUuid by lazy { requireArguments().getString(KeyDetailsActivity.ARG_UUID)!! } // TODO: !! is very ugly.
    private val logger = Logger(this, TAG)

    /**
     * Scoped to this fragment by viewModels(), so the same instance and its LiveData survive
     * configuration changes.
     */
    private val keyDetailsViewModel: KeyDetailsViewModel by viewModels()

    private val keyDetailListAdapter = KeyDetailListAdapter()

    /**
     * Assigned in onViewCreated. The edit methods that call launch() run only from click listeners
     * bound after that point.
     */
    private lateinit var authorizationsLauncher: ActivityResultLauncher<Intent>
    private lateinit var scheduleLauncher: ActivityResultLauncher<Intent>
    private lateinit var validityLauncher: ActivityResultLauncher<Intent>

    /**
     * Shared by all three launchers. A cancelled or failed result does not refresh here, but
     * coming back to this screen also passes through onResume, which refreshes.
     */
    val activityResultCallback = ActivityResultCallback<ActivityResult> {
        if (it.resultCode == Activity.RESULT_OK) {
            asyncRefreshKey()
        }
    }

    /**
     * Used only to decide whether unblocking may proceed.
     */
    private val affectedCylindersCalculator = AffectedCylindersCalculator()

    /**
     * Lazy because the two views exist only once the fragment view is created. The first use comes
     * from the LiveData observer or a click listener, both of which run after onViewCreated.
     */
    val keyIconAndStatusHandler by lazy {
        KeyIconAndStatusHandler(
            requireView().findViewById(R.id.imageView_fragmentKeyDetailsHeader_nameContainerIcon),
            requireView().findViewById(R.id.progressBar_fragmentKeyDetailsHeader_nameContainerIconUpdateSpinArrow)
        )
    }

    /**
     * Set on every onCreateOptionsMenu call. The key observer checks isInitialized because a
     * KeyDto can arrive before the menu has been created.
     */
    private lateinit var optionsMenu: Menu

    /**
     * refreshInfo calls invalidateOptionsMenu, which leads back here, so the menu is re-inflated
     * after every key update. If no key has loaded yet, the early return leaves every item as
     * inflated.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        logger.debug(String.format("onCreateOptionsMenu(menu=[%s], inflater=[%s])", menu, inflater))
        inflater.inflate(R.menu.key_details_actions, menu)
        optionsMenu = menu

        val keyDto = keyDetailsViewModel.keyDtoLiveData.value?.keyDto ?: return
        updateMenuItems(optionsMenu, keyDto)
    }

    /**
     * The hand-in item is visible only for a handed-out key, and the block item only for a key
     * that is not blocked. The copy item is never touched here, so it keeps its inflated
     * visibility.
     */
    private fun updateMenuItems(menu: Menu, keyDto: KeyDto) {
        menu.setVisibilityOnMenuItemIfItExists(R.id.action_handin, keyDto.isHandedOut) // You can always copy.
        menu.setVisibilityOnMenuItemIfItExists(R.id.action_block_key, !keyDto.isBlocked)
    }

    /**
     * findItem returns null when the inflated menu lacks the id, and the safe call then skips it
     * instead of throwing.
     */
    private fun Menu.setVisibilityOnMenuItemIfItExists(itemId: Int, visibility: Boolean) {
        this.findItem(itemId)?.isVisible = visibility
    }

    /**
     * Returning true marks the item as consumed. Ids not handled here go to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        logger.debug(String.format("onOptionsItemSelected(item=[%s])", item))
        return when (item.itemId) {
            R.id.action_handin -> {
                handIn()
                true
            }
            R.id.action_block_key -> {
                keySetAsBlocked()
                true
            }
            R.id.action_copy_key -> {
                copyKey()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Unregisters before super, mirroring onResume, so the view model's listeners are active only
     * while the fragment is resumed.
     */
    override fun onPause() {
        logger.debug("onPause()")
        keyDetailsViewModel.unregisterListeners()
        super.onPause()
    }

    /**
     * Runs on every return to the foreground, including after any launched activity finishes. This
     * refresh is what picks up changes from the block, unblock and copy screens, which are started
     * without a result callback.
     */
    override fun onResume() {
        super.onResume()
        logger.debug("onResume()")
        asyncRefreshKey()
        keyDetailsViewModel.registerListeners()

        BehaviourTracker.trackScreen("Key Details")
    }

    /**
     * The UUID is handed to the view model before the observers are attached, and before
     * onResume's refresh needs it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        logger.debug(String.format("onViewCreated(view=[%s], savedInstanceState=[%s])", view, savedInstanceState))

        keyDetailsViewModel.keyUuid = keyUuid

        requireView().findViewById<RecyclerView>(R.id.recyclerView_fragmentKeyDetails).adapter = keyDetailListAdapter

        setHasOptionsMenu(true)
        // Runs here rather than in onCreate because the observers use viewLifecycleOwner, which
        // exists only once the view has been created.
        setUpLiveDataListeners()

        // All three launchers are registered before the fragment reaches STARTED, which the
        // Activity Result API requires.
        authorizationsLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult(), activityResultCallback)
        scheduleLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult(), activityResultCallback)
        validityLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult(), activityResultCallback)
    }

    /**
     * Reached only through tryToUnblockKey, after the affected-cylinder check has passed.
     */
    private fun keySetAsUnblocked() {
        val intent = Intent(requireContext(), UnblockKeyActivity::class.java)
        // The receiving activity must read the extra under this exact string key.
        intent.putExtra("UnblockKeyActivity.ARG_KEY_TO_UNBLOCK", keyUuid)
        startActivity(intent)
    }

    private fun keySetAsBlocked() {
        BehaviourTracker.trackAction("Key Details :: Block key")

        val intent = Intent(requireContext(), BlockKeyActivity::class.java)
        intent.putExtra("BlockKeyActivity.ARG_KEY_TO_BLOCK", keyUuid)
        startActivity(intent)
    }

    /**
     * Uses the view model's UUID, which onViewCreated set to the same value as keyUuid.
     */
    private fun copyKey() {
        BehaviourTracker.trackAction("Key Details :: Copy key")

        val intent = Intent(requireContext(), KeyCopyActivity::class.java)
        intent.putExtra("KeyCopyActivity.ARG_KEY_UUID", keyDetailsViewModel.keyUuid)
        startActivity(intent)
    }

    /**
     * The listener wraps this fragment so the dialog can report back. The tag lets the parent
     * fragment manager identify the dialog.
     */
    private fun handIn() {
        BehaviourTracker.trackAction("Key Details :: Hand in key")

        val handInFragment = KeyHandInDialogFragment()
        handInFragment.setListener(KeyHandInDialogListener(this))
        handInFragment.show(parentFragmentManager, KEY_HAND_IN_DIALOG_FRAGMENT_TAG)
    }

    private fun asyncRefreshKey() {
        // The load runs on the main dispatcher, as the ViewModel sets its LiveData. Results reach the UI only through the ViewModel's
        // LiveData observers, never directly from here.
        lifecycleScope.launch(Dispatchers.Main) {
            // lifecycleScope is tied to the fragment, so the coroutine is cancelled if the
            // fragment is destroyed mid-load.
            keyDetailsViewModel.refreshKeyDto()
        }
    }

    /**
     * Always writes the programmed validity line. The "new validity" line is shown only while a
     * validity job is pending and is hidden otherwise, so a stale pending text never stays
     * visible.
     */
    private fun showValidityText(keyDto: KeyDto) {
        requireView().findViewById<AppCompatTextView>(R.id.textView_fragmentKeyDetailsHeader_validityInfo).text =
            joinHeaderAndData(R.string.key_validity_header, KeyValidityUtil.getReadableProgrammedValidity(keyDto))

        if (keyDto.validity.hasPendingJob()) {
            requireView().findViewById<AppCompatTextView>(R.id.textView_fragmentKeyDetailsHeader_validityPending).apply {
                text = joinHeaderAndData(
                    R.string.key_validity_new_validity,
                    KeyValidityUtil.getReadableDesiredValidity(keyDto)
                )
                visible()
            }
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.textView_fragmentKeyDetailsHeader_validityPending)
                .gone()
        }
    }

    private fun getLocalizedDate(simpleDate: SimpleDate): String {
        return DateTimeUtil.getLocalizedDate(simpleDate)
    }

    /**
     * Start and end rows appear only for a bounded range, because always-valid and never-valid
     * have no dates to show. For example, a key programmed always valid with a pending desired
     * range hides the first pair and shows the second.
     */
    private fun showValidityDetails(validityTuple: ValidityTuple) {
        if (!validityTuple.isProgrammedAlwaysValid && !validityTuple.isProgrammedNeverValid) {
            // Current programmed dates
            requireView().findViewById<TextView>(R.id.textView_fragmentKeyDetailsHeader_validityStart).apply {
                visible()
                text = joinHeaderAndData(
                    R.string.generic_from,
                    getLocalizedDate(validityTuple.programmedRangeStartDate)
                )
            }
            requireView().findViewById<TextView>(R.id.textView_fragmentKeyDetailsHeader_validityEnd).apply {
                visible()
                text = joinHeaderAndData(
                    R.string.generic_to,
                    getLocalizedDate(validityTuple.programmedRangeEndDate)
                )
            }
        } else {
            requireView().findViewById<TextView>(R.id.textView_fragmentKeyDetailsHeader_validityStart).gone()
            requireView().findViewById<TextView>(R.id.textView_fragmentKeyDetailsHeader_validityEnd).gone()
        }

        // The pending pair needs both a pending job and a bounded desired range. Otherwise both
        // rows are hidden.
        if (validityTuple.hasPendingJob() && !validityTuple.isDesiredAlwaysValid && !validityTuple.isDesiredNeverValid) {
            // Pending programmed dates
            requireView().findViewById<TextView>(R.id.textView_fragmentKeyDetailsHeader_startPending).apply {
                visible()
                text = joinHeaderAndData(
                    R.string.generic_from,
                    getLocalizedDate(validityTuple.desiredRangeStartDate)
                )
            }
            requireView().findViewById<TextView>(R.id.textView_fragmentKeyDetailsHeader_validityEndPending).apply {
                visible()
                text = joinHeaderAndData(
                    R.string.generic_to,
                    getLocalizedDate(validityTuple.desiredRangeEndDate)
                )
            }
        } else {
            requireView().findViewById<TextView>(R.id.textView_fragmentKeyDetailsHeader_startPending).gone()
            requireView().findViewById<TextView>(R.id.textView_fragmentKeyDetailsHeader_validityEndPending).gone()
        }
    }


    /**
     * Picks one of three texts in priority order: always active gives the schedule-off text;
     * non-empty intervals give a plural count; anything else gives the no-periods text. With 3
     * desired intervals, the plural for quantity 3 is formatted with "3" and then prefixed by the
     * new-schedule header.
     */
    private fun getPendingScheduleString(keySchedule: ScheduleDto): String {
        val periodString = if (keySchedule.isDesiredAlwaysActive) {
            getString(R.string.key_schedule_off)
        } else if (!keySchedule.isDesiredIntervalsEmpty) {
            val numIntervals = keySchedule.numDesiredIntervals
            getQuantityString(R.plurals.key_schedule_num_periods, numIntervals, numIntervals.toString())
        } else {
            getString(R.string.key_schedule_no_periods)
        }
        return joinHeaderAndData(R.string.key_schedule_new_schedule, periodString)
    }

    /**
     * Same three-way choice as getPendingScheduleString, but it reads the programmed schedule
     * fields and uses the generic schedule header.
     */
    private fun getProgrammedScheduleString(keySchedule: ScheduleDto): String {
        val periodString = if (keySchedule.isProgrammedAlwaysActive) {
            getString(R.string.key_schedule_off)
        } else if (!keySchedule.isProgrammedIntervalsEmpty) {
            val numIntervals = keySchedule.numProgrammedIntervals
            getQuantityString(R.plurals.key_schedule_num_periods, numIntervals, numIntervals.toString())
        } else {
            getString(R.string.key_schedule_no_periods)
        }
        return joinHeaderAndData(R.string.generic_schedule, periodString)
    }

    /**
     * If the header resolves to "From" and the data is a formatted date D, the result is "From:
     * D". The separator is fixed and not localized.
     */
    private fun joinHeaderAndData(headerResId: Int, data: String) =
        getString(headerResId) + ": " + data

    /**
     * If any affected cylinder is locked for programming, a short toast is shown and the unblock
     * screen is not opened.
     */
    private fun tryToUnblockKey(keyDto: KeyDto) {
        BehaviourTracker.trackAction("Key Details :: Unblock key")

        if (affectedCylindersCalculator.hasAnyAffectedCylinderLockedForProgrammingForUnblocking(keyDto)) {
            Toast.makeText(
                requireContext(),
                ContextProvider.getString(R.string.block_key_unblock_error_need_to_finish_tasks),
                Toast.LENGTH_SHORT
            ).show()
        } else {
            keySetAsUnblocked()
        }
    }

    /**
     * Each observer is bound to viewLifecycleOwner, so it is removed when the view is destroyed
     * and never touches a detached view.
     */
    private fun setUpLiveDataListeners() {
        keyDetailsViewModel.keyDtoLiveData.observe(viewLifecycleOwner, Observer { viewState ->
            val keyDto = viewState.keyDto

            // The header is repainted before the menu and icon updates, and refreshInfo itself
            // invalidates the menu. The explicit updateMenuItems call applies the new state to the
            // existing menu right away.
            refreshInfo(keyDto)

            if (this::optionsMenu.isInitialized) {
                updateMenuItems(optionsMenu, keyDto)
            }

            // A Bluetooth connection is identified by MAC address and a USB connection by serial
            // number. Any other state puts the icon in idle mode. The handler's isKeyUpdating flag
            // later gates every click listener.
            if (viewState is KeyDetailsViewModel.KeyConnectionViewState.ConnectedOverBluetooth) {
                keyIconAndStatusHandler.updatePdIndications(
                    viewState.macAddress, viewState.status, keyDto
                )
            } else if (viewState is KeyDetailsViewModel.KeyConnectionViewState.ConnectedOverUsb) {
                keyIconAndStatusHandler.updatePdIndications(
                    viewState.serialNumber, viewState.status, keyDto
                )
            } else {
                keyIconAndStatusHandler.setIdle(keyDto)
            }
        })

        // Resets the empty text, the progress bar and the list first, so no part of the previous
        // state survives. The progress bar is hidden from the first emission onward.
        keyDetailsViewModel.adapterItemLiveData.observe(viewLifecycleOwner, Observer { viewState ->
            requireView().findViewById<TextView>(R.id.textView_fragmentKeyDetails_empty).gone()
            requireView().findViewById<ProgressBar>(R.id.progressBar_fragmentKeyDetails).gone()
            // The list is cleared before the new state is applied, so the Empty case shows no
            // stale rows.
            keyDetailListAdapter.submitList(emptyList())

            when (viewState) {
                is KeyDetailsViewModel.KeyDetailsCylinderListViewState.Empty -> {
                    requireView().findViewById<TextView>(R.id.textView_fragmentKeyDetails_empty).visible()
                    requireView().findViewById<TextView>(R.id.textView_fragmentKeyDetails_empty)
                        .setText(getString(viewState.reason))
                }
                is KeyDetailsViewModel.KeyDetailsCylinderListViewState.Showing -> {
                    keyDetailListAdapter.submitList(viewState.adapterItems)
                }
            }
        })

        // Error shows a failure dialog with the view model's error code, and Saved shows a success
        // dialog. Any other DialogViewState subtype falls through the when and shows nothing.
        keyDetailsViewModel.dialogLiveData.observe(viewLifecycleOwner, Observer { viewState ->
            when (viewState) {
                is KeyDetailsViewModel.DialogViewState.Error -> {
                    showFailureDialog(viewState.errorCode, true)
                }
                is KeyDetailsViewModel.DialogViewState.Saved -> showSuccessDialog(
                    R.string.generic_saving_succeeded
                )
            }
        })
    }

    /**
     * Every section is rebuilt from the same KeyDto. The click listeners are rebound last so they
     * capture this exact key.
     */
    private fun refreshInfo(keyDto: KeyDto) {
        refreshTasks(keyDto)
        refreshValiditySection(keyDto)
        refreshScheduleSection(keyDto)
        refreshAccessListSection(keyDto)
        refreshDescription(keyDto)
        refreshKeyIdentitySection(keyDto)
        refreshButtons(keyDto)
        refreshClickListeners(keyDto)

        requireActivity().invalidateOptionsMenu()
    }

    /**
     * Goes through validityLauncher so an OK result triggers a refresh.
     */
    private fun editValidity() {
        BehaviourTracker.trackAction("Key Details :: Edit key validity")

        val intent = Intent(requireContext(), KeyValidityActivity::class.java)
        val extras = Bundle().also { extras ->
            extras.putString("KeyValidityActivity.ARG_KEY_UUID", keyUuid)
        }
        intent.putExtras(extras)
        validityLauncher.launch(intent)
    }

    /**
     * When the key is blocked the container stops taking clicks. refreshClickListeners also swaps
     * its listener.
     */
    private fun refreshScheduleSection(keyDto: KeyDto) {
        requireView().findViewById<ConstraintLayout>(R.id.constraintLayout_fragmentKeyDetailsHeader_scheduleContainer).isClickable =
            !keyDto.isBlocked

        val keySchedule = keyDto.schedule

        if (keySchedule.hasPendingJob()) {
            requireView().findViewById<AppCompatTextView>(R.id.textView_fragmentKeyDetailsHeader_schedulePending)
                .visible()
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.textView_fragmentKeyDetailsHeader_schedulePending).gone()
        }

        val programmedScheduleString = getProgrammedScheduleString(keySchedule)
        val pendingScheduleString = getPendingScheduleString(keySchedule)

        // Both branches write the programmed text. The pending line gets its text only while a
        // schedule job is pending, and is hidden otherwise.
        if (keyDto.schedule.hasPendingJob()) {
            requireView().findViewById<AppCompatTextView>(R.id.textView_fragmentKeyDetailsHeader_scheduleInfo).text =
                programmedScheduleString

            requireView().findViewById<AppCompatTextView>(R.id.textView_fragmentKeyDetailsHeader_schedulePending).apply {
                text = pendingScheduleString
                visible()
            }
        } else {
            requireView().findViewById<AppCompatTextView>(R.id.textView_fragmentKeyDetailsHeader_scheduleInfo).text =
                programmedScheduleString
            requireView().findViewById<AppCompatTextView>(R.id.textView_fragmentKeyDetailsHeader_schedulePending).gone()
        }
    }

    /**
     * The name view is enabled only for a handed-out key. The name and marking colours come from
     * KeyUtil based on the key's state.
     */
    private fun refreshKeyIdentitySection(keyDto: KeyDto) {
        requireView().findViewById<TextView>(R.id.textView_fragmentKeyDetailsHeader_name).apply {
            isEnabled = keyDto.isHandedOut
            text = KeyUtil.getDisplayName(keyDto)
            setTextColor(getColor(KeyUtil.getNameColorResId(keyDto)))
        }
        requireView().findViewById<TextView>(R.id.textView_fragmentKeyDetailsHeader_marking).apply {
            text = keyDto.marking
            setTextColor(getColor(KeyUtil.getMarkingColorResId(keyDto)))
        }

        requireView().findViewById<ConstraintLayout>(R.id.constraintLayout_fragmentKeyDetailsHeader_nameContainer).apply {
            isClickable = !keyDto.isBlocked
        }
    }

    /**
     * The first matching condition wins. For example, a blocked key with a pending job shows the
     * needs-update text, because that check comes before the blocked check.
     */
    private fun refreshDescription(currentKey: KeyDto) {
        val textResId = when {
            KeyUtil.isKeyHarmful(currentKey) -> R.string.key_details_info_dangerous
            currentKey.hasPendingJob() -> R.string.key_details_info_needs_update
            KeyUtil.isKeyCarryingTasks(currentKey) -> R.string.key_details_info_updater_key
            currentKey.isBlocked -> R.string.key_details_info_blocked
            else -> R.string.key_details_info_up_to_date
        }
        requireView().findViewById<TextView>(R.id.textView_fragmentKeyDetailsHeader).apply {
            text = getString(textResId)
        }
    }

    /**
     * The cylinder icon uses the accent colour while access changes are pending, and gray
     * otherwise.
     */
    private fun refreshAccessListSection(keyDto: KeyDto) {
        requireView().findViewById<ImageView>(R.id.imageView_fragmentKeyDetailsHeader_cylinderIcon)
            .setDrawableColor(if (keyDto.hasPendingAccess()) R.color.colorAccent else R.color.gray)
    }

    /**
     * A blocked key also makes the validity container non-clickable, matching the schedule and
     * name containers.
     */
    private fun refreshValiditySection(keyDto: KeyDto) {
        requireView().findViewById<ConstraintLayout>(R.id.constraintLayout_fragmentKeyDetailsHeader_validityContainerDetailsWrapper).isClickable =
            !keyDto.isBlocked

        showValidityText(keyDto)

        val validityTuple = keyDto.validity
        showValidityDetails(validityTuple)
    }

    /**
     * The schedule, validity and access edit icons need only a key that is not blocked. The name
     * edit icon also needs the key not to be in stock, because an in-stock key is named through
     * the hand-out button instead.
     */
    private fun refreshButtons(currentKey: KeyDto) {
        refreshPrimaryActionButton(currentKey)

        val showEditButtonsIfKeyIsNotBlocked = !currentKey.isBlocked

        requireView().findViewById<AppCompatImageView>(R.id.imageView_fragmentKeyDetailsHeader_nameEdit).apply {
            showIfElseGone(showEditButtonsIfKeyIsNotBlocked && !currentKey.isInStock)
        }

        requireView().findViewById<AppCompatImageView>(R.id.imageView_fragmentKeyDetailsHeader_scheduleEdit).apply {
            showIfElseGone(showEditButtonsIfKeyIsNotBlocked)
        }

        requireView().findViewById<AppCompatImageView>(R.id.imageView_fragmentKeyDetailsHeader_validityEdit).apply {
            showIfElseGone(showEditButtonsIfKeyIsNotBlocked)
        }

        requireView().findViewById<AppCompatImageView>(R.id.imageView_fragmentKeyDetailsHeader_accessEdit).apply {
            showIfElseGone(showEditButtonsIfKeyIsNotBlocked)
        }
    }

    /**
     * The in-stock check comes first, so a key that is both in stock and blocked shows hand-out. A
     * key that is neither has no primary action, and the button is hidden.
     */
    private fun refreshPrimaryActionButton(currentKey: KeyDto) {
        requireView().findViewById<Button>(R.id.button_fragmentKeyDetailsHeader_primaryActionButton).apply {
            if (currentKey.isInStock) {
                visible()
                setText(R.string.action_key_hand_out)
            } else if (currentKey.isBlocked) {
                visible()
                setText(R.string.action_key_unblock)
            } else {
                gone()
            }
        }
    }

    /**
     * Listeners are rebound on every emission so that each one captures the latest KeyDto.
     */
    private fun refreshClickListeners(keyDto: KeyDto) {
        if (keyDto.isBlocked) {
            // All click listeners are disabled.
            listOf<ConstraintLayout>(
                requireView().findViewById(R.id.constraintLayout_fragmentKeyDetailsHeader_nameContainer),
                requireView().findViewById(R.id.constraintLayout_fragmentKeyDetailsHeader_scheduleContainer),
                requireView().findViewById(R.id.constraintLayout_fragmentKeyDetailsHeader_validityContainerDetailsWrapper),
                requireView().findViewById(R.id.constraintLayout_fragmentKeyDetailsHeader_accessContainer)
            ).setEmptyOnClickListener()
        } else {
            // Each listener checks at click time whether the key is updating, so an update that
            // starts after binding still suppresses the action.
            setClickListenerUnlessKeyBusy(
                requireView().findViewById<ConstraintLayout>(R.id.constraintLayout_fragmentKeyDetailsHeader_nameContainer),
                View.OnClickListener { showKeyNameChangeDialog(keyDto) })

            setClickListenerUnlessKeyBusy(requireView().findViewById<ConstraintLayout>(R.id.constraintLayout_fragmentKeyDetailsHeader_scheduleContainer),
                View.OnClickListener { editSchedule() })
            setClickListenerUnlessKeyBusy(requireView().findViewById<ConstraintLayout>(R.id.constraintLayout_fragmentKeyDetailsHeader_validityContainerDetailsWrapper),
                View.OnClickListener { editValidity() })
            setClickListenerUnlessKeyBusy(requireView().findViewById<ConstraintLayout>(R.id.constraintLayout_fragmentKeyDetailsHeader_accessContainer),
                View.OnClickListener { editAuthorizations() })
        }

        // Guarded by the same busy check as the container listeners.
        requireView().findViewById<Button>(R.id.button_fragmentKeyDetailsHeader_primaryActionButton).apply {
            setOnClickListener {
                if (!keyIconAndStatusHandler.isKeyUpdating) {
                    tryPerformPrimaryAction(keyDto)
                }
            }
        }
    }

    /**
     * The task status line is shown only when a task update is available.
     */
    private fun refreshTasks(keyDto: KeyDto) {
        requireView().findViewById<TextView>(R.id.textView_fragmentKeyDetailsHeader_taskStatus).apply {
            showIfElseGone(keyDto.isTaskUpdateAvailable)
        }
    }

    /**
     * Follows the same order as refreshPrimaryActionButton. For any other key state the button is
     * hidden, so the exception branch is reached only if this is called with such a key.
     */
    private fun tryPerformPrimaryAction(keyDto: KeyDto) {
        if (keyDto.isInStock) {
            showKeyNameChangeDialog(keyDto)
        } else if (keyDto.isBlocked) {
            tryToUnblockKey(keyDto)
        } else {
            throw UnsupportedOperationException(
                String.format(
                    "Undefined primary action for key: %s",
                    keyDto
                )
            )
        }
    }

    /**
     * A handed-out key opens the dialog as a plain rename, prefilled with its name. Any other key
     * opens it in hand-out mode, prefilled with the name only when the key is in stock and with an
     * empty string otherwise.
     */
    private fun showKeyNameChangeDialog(keyDto: KeyDto) {
        val keyEditNameDialogFragment = KeyEditNameDialogFragment().apply {
            setListener(KeyNameChangeListener(this@KeyDetailsFragment))
        }

        val dialogArguments = Bundle().also { bundle ->
            if (keyDto.isHandedOut) {
                BehaviourTracker.trackAction("Key Details :: Edit key name")
                bundle.putString("ARG_KEY_NAME", keyDto.name)
            } else {
                BehaviourTracker.trackAction("Key Details :: Hand out key")
                bundle.putString(
                    "ARG_KEY_NAME",
                    if (keyDto.isInStock) keyDto.name else ""
                )
                bundle.putBoolean("ARG_IS_HANDOUT", true)
            }
        }
        // The arguments are attached before show() so the dialog can read them when it is created.
        keyEditNameDialogFragment.arguments = dialogArguments
        keyEditNameDialogFragment.show(parentFragmentManager, KEY_EDIT_NAME_DIALOG_FRAGMENT_TAG)
    }

    /**
     * Goes through scheduleLauncher so an OK result triggers a refresh.
     */
    private fun editSchedule() {
        BehaviourTracker.trackAction("Key Details :: Edit key schedule")

        val intent = Intent(requireContext(), ScheduleActivity::class.java)
        val extras = Bundle().also { extras -> extras.putString("ScheduleActivity.ARG_UUID", keyUuid) }
        intent.putExtras(extras)
        scheduleLauncher.launch(intent)
    }

    /**
     * Goes through authorizationsLauncher so an OK result triggers a refresh. The extra key string
     * must match what the access activity reads.
     */
    private fun editAuthorizations() {
        BehaviourTracker.trackAction("Key Details :: Edit key access")
        val intent = Intent(requireContext(), KeyEditCylinderAccessActivity::class.java)
        intent.putExtra("KeyEditCylinderAccessAc.ARG_KEY_UUID", keyUuid)
        authorizationsLauncher.launch(intent)
    }

    /**
     * Wraps the listener instead of checking at bind time, because isKeyUpdating can change after
     * binding.
     */
    private fun setClickListenerUnlessKeyBusy(view: View, listener: View.OnClickListener) {
        view.setOnClickListener {
            if (!keyIconAndStatusHandler.isKeyUpdating) {
                listener.onClick(view)
            }
        }
    }

    /**
     * The two dialog tags are passed to show() on the parent fragment manager. TAG is handed to
     * the Logger.
     */
    companion object {

        const val TAG = "KeyDetailsFragment"

        const val KEY_EDIT_NAME_DIALOG_FRAGMENT_TAG =
            "KeyEditNameDialogFragment"
        const val KEY_HAND_IN_DIALOG_FRAGMENT_TAG = "KeyHandInDialogFragment"
    }
}
