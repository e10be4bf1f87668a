/*
 * Shows the access log (audit trail) of one cylinder in a list that can be filtered by a start and
 * end date, with buttons to request or cancel a log request. onViewCreated binds the cylinder UUID
 * to the view model, builds the adapter and both date picker dialogs, wires observers and click
 * handlers, and starts the refresh service. The view model's LiveData then drives which panels are
 * visible and fills the adapter. The date picker callback writes the picked day into the view
 * model's start or end Calendar, checks the interval and filters the adapter. Listeners on the
 * view model are registered in onResume and removed in onPause.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.accesslogs

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.DatePicker
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.view.ContextThemeWrapper
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import app.platform.Clock
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker
import com.assaabloy.stg.cliq.go.android.main.cylinders.services.CylindersIntentServiceFactory
import com.assaabloy.stg.cliq.go.android.main.cylinders.services.ReportingIntentServiceFactory
import com.assaabloy.stg.cliq.go.android.main.tasklist.TaskListActivity
import com.assaabloy.stg.cliq.go.android.main.util.DateTimeUtil
import com.assaabloy.stg.cliq.go.android.main.util.SystemTimeUtil
import com.assaabloy.stg.cliq.go.android.main.util.getDisplayName
import com.assaabloy.stg.cliq.go.android.main.util.gone
import com.assaabloy.stg.cliq.go.android.main.util.showFailureDialog
import com.assaabloy.stg.cliq.go.android.main.util.showIfElseGone
import com.assaabloy.stg.cliq.go.android.main.util.showProgressDialog
import com.assaabloy.stg.cliq.go.android.main.util.showSuccessDialog
import com.assaabloy.stg.cliq.go.android.main.util.visible
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

class CylinderEditAccessLogFragment : Fragment(R.layout.fragment_cylinder_access_log), DatePickerDialog.OnDateSetListener {
    /**
     * Exposes private lateinit state to tests; both getters throw
     * UninitializedPropertyAccessException if called before onViewCreated has run.
     */
    object CallFromTestsOnly {
        @JvmStatic
        fun getStartDatePickerDialog(fragment: CylinderEditAccessLogFragment): DatePickerDialog {
            return fragment.startDatePickerDialog
        }

        @JvmStatic
        fun getEndDatePickerDialog(fragment: CylinderEditAccessLogFragment): DatePickerDialog {
            return fragment.endDatePickerDialog
        }

        @JvmStatic
        fun setAdapter(fragment: CylinderEditAccessLogFragment, listAdapter: AccessLogRowAdapter) {
            fragment.listAdapter = listAdapter
        }
    }

    /**
     * A single shared instance that carries an invalid interval from validateDateInterval up to
     * the catch in onDateSet.
     */
    private object InvalidDateIntervalException : Exception()

    private val logger = Logger(this, TAG)

    /**
     * Read on first access, in onViewCreated; requireArguments throws without arguments, and the
     * !! throws if newInstance was given a null UUID.
     */
    private val cylinderUuid: String by lazy { requireArguments().getString(ARG_CYLINDER_UUID)!! }
    /**
     * Created in onViewCreated; both LiveData observers and onDateSet read it, so neither may run
     * before the view exists.
     */
    private lateinit var listAdapter: AccessLogRowAdapter

    /**
     * Both dialogs share this fragment as listener, and onDateSet tells them apart by comparing
     * their DatePicker with the view it receives.
     */
    private lateinit var startDatePickerDialog: DatePickerDialog
    private lateinit var endDatePickerDialog: DatePickerDialog

    val viewModel: AccessLogViewModel by viewModels()

    /**
     * The title shows the display name only for installed cylinders and the marking otherwise;
     * button and header state come from the same DTO.
     */
    private fun refreshInfo(cylinder: CylinderDto) {
        updateAccessLogRequestButtonVisibility(cylinder)

        val titleText = if (cylinder.isInstalled) cylinder.getDisplayName() else cylinder.marking
        requireView().findViewById<AppCompatTextView>(R.id.textView_fragmentCylinderAccessLog_headerTitle).setText(titleText)
        updateHeader(cylinder)
    }

    /**
     * A cancel is refused with a toast while the cylinder has started tasks; otherwise a progress
     * dialog is shown and the cancel intent is sent to the service, without dismissing the dialog
     * here.
     */
    private fun sendRequestCancelAuditTrailIntentOrShowErrorMessage() {
        if (viewModel.cylinderDto.hasStartedTasks()) {
            val warningMessage = getString(R.string.cylinder_audit_trail_cancel_warning)
            toastShort(warningMessage)
        } else {
            showProgressDialog()
            requireContext().startService(CylindersIntentServiceFactory.createCancelRequestIntent(cylinderUuid))
        }
    }

    /**
     * Both observers are tied to viewLifecycleOwner, so they stop when the view is destroyed and
     * are registered again on each onViewCreated.
     */
    private fun setUpLiveDataListeners() {
        viewModel.adapterItemLiveData.observe(viewLifecycleOwner,
            object : Observer<AccessLogViewModel.AdapterItemsViewState> {
                override fun onChanged(state: AccessLogViewModel.AdapterItemsViewState) {
                    when (state) {
                        is AccessLogViewModel.AdapterItemsViewState.Loading -> {
                            // Loading hides the list and the date filter and shows the empty
                            // container with its progress bar, then asks the reporting service to
                            // refresh the list.
                            requireView().findViewById<TextView>(R.id.textView_fragmentCylinderAccessLog_tableEmpty)
                                .gone()
                            requireView().findViewById<LinearLayout>(R.id.linearLayout_fragmentCylinderAccessLog_nonEmpty)
                                .gone()
                            requireView().findViewById<LinearLayout>(R.id.linearLayout_fragmentCylinderAccessLog_empty)
                                .visible()
                            requireView().findViewById<ProgressBar>(R.id.progressBar_fragmentCylinderAccessLog)
                                .visible()
                            requireView().findViewById<RelativeLayout>(R.id.relativeLayout_fragmentCylinderAccessLog_datePickerContainer)
                                .gone()

                            requireContext().startService(ReportingIntentServiceFactory.createRefreshListIntent(cylinderUuid))
                        }
                        is AccessLogViewModel.AdapterItemsViewState.AuditTrailDoesNotExist -> {
                            // No audit trail yet: the adapter is still filtered by the current
                            // interval, and the empty container is shown without the progress bar.
                            listAdapter.filterInterval(viewModel.startDate, viewModel.endDate)
                            requireView().findViewById<TextView>(R.id.textView_fragmentCylinderAccessLog_tableEmpty)
                                .gone()
                            requireView().findViewById<LinearLayout>(R.id.linearLayout_fragmentCylinderAccessLog_nonEmpty)
                                .gone()
                            requireView().findViewById<LinearLayout>(R.id.linearLayout_fragmentCylinderAccessLog_empty)
                                .visible()
                            requireView().findViewById<ProgressBar>(R.id.progressBar_fragmentCylinderAccessLog)
                                .gone()
                            requireView().findViewById<RelativeLayout>(R.id.relativeLayout_fragmentCylinderAccessLog_datePickerContainer)
                                .gone()
                        }
                        is AccessLogViewModel.AdapterItemsViewState.AuditTrailExists -> {
                            // An audit trail exists: the non-empty panel is shown and the other
                            // panels and the progress bar are hidden.
                            requireView().findViewById<TextView>(R.id.textView_fragmentCylinderAccessLog_tableEmpty)
                                .gone()
                            requireView().findViewById<LinearLayout>(R.id.linearLayout_fragmentCylinderAccessLog_nonEmpty)
                                .visible()
                            requireView().findViewById<LinearLayout>(R.id.linearLayout_fragmentCylinderAccessLog_empty)
                                .gone()
                            requireView().findViewById<ProgressBar>(R.id.progressBar_fragmentCylinderAccessLog)
                                .gone()

                            // The items are replaced before the empty check below, so the "table
                            // empty" text reflects the new items.
                            listAdapter.replace(state.adapterItems)

                            requireView().findViewById<TextView>(R.id.textView_fragmentCylinderAccessLog_tableEmpty)
                                .showIfElseGone(listAdapter.isEmpty)

                            // The date buttons are labelled from the view model's dates each time
                            // new items arrive, and only then is the filter row shown.
                            requireView().findViewById<Button>(R.id.button_fragmentCylinderAuditTrails_startDate)
                                .let { updateButtonWithDate(it, viewModel.startDate) }
                            requireView().findViewById<Button>(R.id.button_fragmentCylinderAccessLog_endDate)
                                .let { updateButtonWithDate(it, viewModel.endDate) }

                            requireView().findViewById<RelativeLayout>(R.id.relativeLayout_fragmentCylinderAccessLog_datePickerContainer)
                                .visible()
                        }
                        else -> {
                            // do nothing
                        }
                    }
                }
            })

        // Both outcomes of a request or cancel refresh the request buttons from the view model's
        // DTO; only Done also rewrites the header text and task list link.
        viewModel.accessLogRequestLiveData.observe(viewLifecycleOwner, object : Observer<AccessLogRequestViewState> {
            override fun onChanged(viewState: AccessLogRequestViewState) {
                when (viewState) {

                    is AccessLogRequestViewState.Error -> {
                        this@CylinderEditAccessLogFragment.showFailureDialog(viewState.errorMessage)
                        updateAccessLogRequestButtonVisibility(viewModel.cylinderDto)
                    }
                    is AccessLogRequestViewState.Done -> {
                        this@CylinderEditAccessLogFragment.showSuccessDialog(viewState.successMessage)
                        updateAccessLogRequestButtonVisibility(viewModel.cylinderDto)
                        updateHeader(viewModel.cylinderDto)
                    }
                }
            }
        })
    }

    /**
     * Mirrors the cancel path: blocked with a toast while tasks are started, otherwise a progress
     * dialog is shown and the request activity is opened for this cylinder's UUID.
     */
    private fun startAuditTrailRequestActivityOrShowErrorMessage() {
        if (viewModel.cylinderDto.hasStartedTasks()) {
            val warningMessage = getString(R.string.cylinder_audit_trail_request_warning)
            toastShort(warningMessage)
        } else {
            showProgressDialog()
            startActivity(RequestAccessLogIntent(requireContext(), viewModel.cylinderDto.uuid))
        }
    }

    private fun startTaskListActivity() {
        startActivity(Intent(requireContext(), TaskListActivity::class.java))
    }

    private fun toastShort(message: String) {
        Toast.makeText(requireContext(), message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Exactly one of the two buttons is visible: Request when no access log is requested, Cancel
     * when one is.
     */
    private fun updateAccessLogRequestButtonVisibility(cylinder: CylinderDto) {
        requireView().findViewById<Button>(R.id.button_fragmentCylinderAccessLog_request)
            .showIfElseGone(!cylinder.isAccessLogRequested)
        requireView().findViewById<Button>(R.id.button_fragmentCylinderAccessLog_requestCancel)
            .showIfElseGone(cylinder.isAccessLogRequested)
    }

    /**
     * The month is zero-based, as both DatePicker and Calendar.MONTH use it. The Calendar's fields
     * are set and the button is relabelled before validation, so an invalid pick still shows on
     * the button while the filter keeps its previous interval.
     */
    private fun updateFilterAndSearchResult(year: Int, month: Int, day: Int, button: Button, date: Calendar) {
        date.set(Calendar.YEAR, year)
        date.set(Calendar.MONTH, month)
        date.set(Calendar.DAY_OF_MONTH, day)

        updateButtonWithDate(button, date)
        validateDatesAndApplyFilter()
    }

    private fun updateHeader(cylinderDto: CylinderDto) {
        updateHeaderTexts(cylinderDto)
        updateHeaderComponentVisibility(cylinderDto)
    }

    private fun updateHeaderComponentVisibility(cylinderDto: CylinderDto) {
        requireView().findViewById<AppCompatTextView>(R.id.textView_fragmentCylinderAccessLog_linkToTaskList)
            .showIfElseGone(cylinderDto.isAccessLogRequested)
    }

    /**
     * Three cases: requested and assigned gives body1 alone; requested but not assigned gives
     * body1 and body2 on two lines; not requested gives the info text.
     */
    private fun updateHeaderTexts(cylinderDto: CylinderDto) {
        val bodyText = if (cylinderDto.isAccessLogRequested && cylinderDto.isAssigned) {
            getString(R.string.cylinder_audit_trail_request_pending_body1)
        } else if (cylinderDto.isAccessLogRequested) {
            // %n inserts the platform line separator between the two strings.
            String.format(
                "%s%n%s",
                getString(R.string.cylinder_audit_trail_request_pending_body1),
                getString(R.string.cylinder_audit_trail_request_pending_body2)
            )
        } else {
            getString(R.string.cylinder_audit_trail_request_info)
        }
        requireView().findViewById<TextView>(R.id.textView_fragmentCylinderAccessLog_bodyText).setText(bodyText)
    }

    /**
     * Equal start and end dates pass, because before() is false for the same instant; for example,
     * a start of 10 March and an end of 5 March throws.
     */
    private fun validateDateInterval() {
        if (viewModel.endDate.before(viewModel.startDate)) {
            throw InvalidDateIntervalException
        }
    }

    /**
     * On a valid interval, any earlier error text is hidden before the adapter is filtered; on an
     * invalid one the throw skips both steps.
     */
    private fun validateDatesAndApplyFilter() {
        validateDateInterval()
        requireView().findViewById<TextView>(R.id.textView_fragmentCylinderAccessLog_errorInfo).gone()
        listAdapter.filterInterval(viewModel.startDate, viewModel.endDate)
    }

    /**
     * A picker matching neither dialog raises IllegalArgumentException, which is not caught here;
     * only an invalid interval is caught and shown as error text.
     */
    override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
        logger.debug(String.format(Locale.ROOT, "onDateSet(view=[%s], year=[%d], month=[%d], day=[%d])", view, year, month, day))

        try {
            val button: Button
            val date: Calendar

            // The branch selects both the button to relabel and which view model Calendar receives
            // the picked date.
            if (startDatePickerDialog.datePicker == view) {
                button = requireView().findViewById(R.id.button_fragmentCylinderAuditTrails_startDate)
                date = viewModel.startDate
            } else if (endDatePickerDialog.datePicker == view) {
                button = requireView().findViewById(R.id.button_fragmentCylinderAccessLog_endDate)
                date = viewModel.endDate
            } else {
                throw IllegalArgumentException(String.format("Unknown date picker: %s", view))
            }

            updateFilterAndSearchResult(year, month, day, button, date)

        } catch (e: InvalidDateIntervalException) {
            // The dates are logged as they stand after the picked date was written into one of
            // them.
            logger.warning(String.format("Invalid date range: [%s] to [%s]", viewModel.startDate, viewModel.endDate), e)
            requireView().findViewById<TextView>(R.id.textView_fragmentCylinderAccessLog_errorInfo).visible()
        }
    }

    /**
     * Listeners are removed before super.onPause, and onResume registers them again.
     */
    override fun onPause() {
        logger.debug("onPause()")
        viewModel.unregisterListeners()
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        logger.debug("onResume()")

        // The time zone notice appears only when the device's default zone and
        // SystemTimeUtil.timeZone do not give the same time.
        requireView().findViewById<TextView>(R.id.textView_fragmentCylinderAccessLog_timezoneInfo).showIfElseGone(
            !SystemTimeUtil.clientAndSystemHaveSameTime(
                TimeZone.getDefault(),
                SystemTimeUtil.timeZone
            )
        )

        // The header and buttons are refreshed from the view model on every resume, since a
        // request may have changed while the screen was away.
        val cylinderDto = viewModel.cylinderDto
        updateHeader(cylinderDto)
        updateAccessLogRequestButtonVisibility(cylinderDto)

        // refresh is called before registerListeners.
        viewModel.refresh()
        viewModel.registerListeners()

        BehaviourTracker.trackScreen("Cylinder Details :: Access Log List")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // The UUID is handed to the view model before any other view model property is read below.
        viewModel.cylinderUuid = cylinderUuid

        // The adapter starts with an empty list; items arrive through the AuditTrailExists state.
        listAdapter = AccessLogRowAdapter(requireContext(), ArrayList())
        requireView().findViewById<ListView>(R.id.listView_fragmentCylinderAccessLog).setAdapter(listAdapter)

        // Wrapping the context applies the dialog style to both date pickers.
        val theme = R.style.AppCompatDialogStyle
        val accessLogListContext = ContextThemeWrapper(requireContext(), theme)

        // Each dialog is seeded once from the view model's dates when the view is created; later
        // picks update the Calendar through onDateSet, not through a new dialog.
        startDatePickerDialog = DatePickerDialog(
            accessLogListContext,
            this,
            viewModel.startDate.get(Calendar.YEAR),
            viewModel.startDate.get(Calendar.MONTH),
            viewModel.startDate.get(Calendar.DAY_OF_MONTH)
        )
        endDatePickerDialog = DatePickerDialog(
            accessLogListContext,
            this,
            viewModel.endDate.get(Calendar.YEAR),
            viewModel.endDate.get(Calendar.MONTH),
            viewModel.endDate.get(Calendar.DAY_OF_MONTH)
        )

        // Observers are set up after the adapter and dialogs exist, because their callbacks use
        // both.
        setUpLiveDataListeners()

        requireView().findViewById<Button>(R.id.button_fragmentCylinderAccessLog_request).setOnClickListener {
            startAuditTrailRequestActivityOrShowErrorMessage()
        }
        requireView().findViewById<Button>(R.id.button_fragmentCylinderAccessLog_requestCancel).setOnClickListener {
            sendRequestCancelAuditTrailIntentOrShowErrorMessage()
        }
        requireView().findViewById<AppCompatTextView>(R.id.textView_fragmentCylinderAccessLog_linkToTaskList)
            .setOnClickListener {
                startTaskListActivity()
            }

        requireView().findViewById<Button>(R.id.button_fragmentCylinderAuditTrails_startDate)
            .setOnClickListener {
                startDatePickerDialog.show()
            }

        requireView().findViewById<Button>(R.id.button_fragmentCylinderAccessLog_endDate).setOnClickListener {
            endDatePickerDialog.show()
        }

        // Opens the information dialog in the parent fragment manager under a fixed tag.
        requireView().findViewById<AppCompatImageView>(R.id.imageView_fragmentCylinderAccessLog_infoButton)
            .setOnClickListener {
                val accessLogInfoDialogFragment = AccessLogInformationDialogFragment()
                accessLogInfoDialogFragment.show(parentFragmentManager, "AccessLogInformationDia")
            }

        refreshInfo(viewModel.cylinderDto)

        // The adapter is filtered by the current interval before the first data arrives.
        listAdapter.filterInterval(viewModel.startDate, viewModel.endDate)

        // Reset error/infos.
        requireView().findViewById<TextView>(R.id.textView_fragmentCylinderAccessLog_tableEmpty)
            .showIfElseGone(listAdapter.isEmpty)
        // Starts in a loading look: error text and both containers hidden, progress bar shown,
        // until a LiveData state replaces it.
        requireView().findViewById<TextView>(R.id.textView_fragmentCylinderAccessLog_errorInfo).gone()
        requireView().findViewById<LinearLayout>(R.id.linearLayout_fragmentCylinderAccessLog_empty).gone()
        requireView().findViewById<LinearLayout>(R.id.linearLayout_fragmentCylinderAccessLog_nonEmpty).gone()
        requireView().findViewById<ProgressBar>(R.id.progressBar_fragmentCylinderAccessLog).visible()

        // Requests a fresh list at view creation; the Loading state sends the same intent again.
        requireContext().startService(ReportingIntentServiceFactory.createRefreshListIntent(cylinderUuid))

        super.onViewCreated(view, savedInstanceState)
    }

    companion object {
        /**
         * A null UUID is stored as is and only fails when cylinderUuid is first read in
         * onViewCreated.
         */
        fun newInstance(cylinderUuid: String?): CylinderEditAccessLogFragment {
            Logger.debug(TAG, String.format("newInstance(cylinderUuid=[%s])", cylinderUuid))
            return CylinderEditAccessLogFragment().apply {
                this.arguments = Bundle().apply { putString(ARG_CYLINDER_UUID, cylinderUuid) }
            }
        }

        /**
         * Formats the Calendar's day as a localized date; the zero-based month is passed through
         * Clock.toIso8601Month before formatting.
         */
        private fun updateButtonWithDate(button: Button, date: Calendar) {
            val localizedDate = DateTimeUtil.getLocalizedDate(
                date.get(
                    Calendar.YEAR
                ), Clock.toIso8601Month(date.get(Calendar.MONTH)), date.get(Calendar.DAY_OF_MONTH)
            )
            button.text = localizedDate
        }

        /**
         * The tag is 23 characters, the limit Android's Log places on tags on older API levels.
         */
        const val TAG = "CylinderEditAccessLogFr"
        /**
         * The argument key is prefixed with TAG so it does not collide with other keys in the same
         * Bundle.
         */
        const val ARG_CYLINDER_UUID = "$TAG.ARG_CYLINDER_UUID"
    }
}
