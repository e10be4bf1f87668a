/*
 * Shows the open entries of one cylinder's access log, filtered to a user-chosen date interval,
 * and lets the user request a new log from the cylinder or cancel a pending request. onCreate
 * builds the two date calendars and their pickers. onCreateView binds the views and asks
 * ReportingIntentService for the entries. The @Subscribe handlers take the service results and
 * fill the list, and they also update the header, buttons and progress dialog after a request or
 * cancel. Handlers are registered in onResume and unregistered in onPause, so they only receive
 * events while the fragment is resumed. The cylinder is re-read from the repository on each use,
 * so views follow its stored state.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.audittrails;

import androidx.fragment.app.Fragment;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.datetimepicker.date.DatePickerDialog;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.TimeUtil;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.dataprovider.CylinderRepositoryFactory;
import com.assaabloy.stg.cliq.go.android.dataprovider.ErrorCode;
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository;
import com.assaabloy.stg.cliq.go.android.domain.AuditTrailEntryDto;
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto;
import com.assaabloy.stg.cliq.go.android.errors.ErrorMessageCreator;
import com.assaabloy.stg.cliq.go.android.main.ProgressDialogFragment;
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker;
import com.assaabloy.stg.cliq.go.android.main.analytics.messages.AppView;
import com.assaabloy.stg.cliq.go.android.main.analytics.messages.ButtonEvent;
import com.assaabloy.stg.cliq.go.android.main.analytics.messages.UserActionEvent;
import com.assaabloy.stg.cliq.go.android.main.cylinders.audittrails.request.AuditTrailRequestActivity;
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.AuditTrailsRetrievalFailed;
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.AuditTrailsRetrievalSucceeded;
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.CylinderAuditTrailRequestCancelFailed;
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.CylinderAuditTrailRequestCancelSucceeded;
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.CylinderAuditTrailRequestFailed;
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.CylinderAuditTrailRequestSucceeded;
import com.assaabloy.stg.cliq.go.android.main.cylinders.services.CylindersIntentService;
import com.assaabloy.stg.cliq.go.android.main.cylinders.services.ReportingIntentService;
import com.assaabloy.stg.cliq.go.android.main.tasklist.TaskListActivity;
import com.assaabloy.stg.cliq.go.android.main.util.CylinderUtil;
import com.assaabloy.stg.cliq.go.android.main.util.DateTimeUtil;
import com.assaabloy.stg.cliq.go.android.main.util.SystemTimeUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as the single click listener for every button and as the listener for both date pickers, so
 * onClick dispatches on view id and onDateSet on dialog identity.
 */
public class CylinderEditAuditTrailFragment extends Fragment implements View.OnClickListener, DatePickerDialog
		.OnDateSetListener {
	static final String TAG = "CylinderEditAuditTrailFragment";
	
	/**
	 * Bundle key read by getSelectedCylinder; create instances through newInstance so the argument
	 * is present before any lifecycle method looks up the cylinder.
	 */
	public static final String ARG_CYLINDER_UUID =
			"CylinderEditAuditTrailFragment.ARG_CYLINDER_UUID";
	
	private final Logger logger = new Logger(this, TAG);
	/**
	 * Every getSelectedCylinder call goes back to this repository, so header and button state
	 * reflect whatever the services last stored rather than a cached copy.
	 */
	private final Repository<CylinderDto> cylinderRepository = CylinderRepositoryFactory.create();
	/**
	 * Shared by both pickers; only one picker is shown at a time from a click.
	 */
	static final String DATE_PICKER_DIALOG_TAG = "DATE_PICKER_DIALOG_TAG";
	
	private View rootView;
	
	private ProgressBar progressBar;
	private View datePickerContainer;
	private View linkToTaskListContainer;
	private Button requestAuditTrailButton;
	private Button cancelRequestAuditTrailButton;
	
	/**
	 * Mutated in place by onDateSet and passed to the adapter's filterInterval, so the list filter
	 * always uses the latest picked values.
	 */
	private Calendar startDate;
	private Button startDateButton;
	private DatePickerDialog startDatePickerDialog;
	
	private Calendar endDate;
	private Button endDateButton;
	private DatePickerDialog endDatePickerDialog;
	
	private TextView errorInfo;
	private TextView timeZoneDiffersInfoTextView;
	private TextView contextInfoTextView;
	
	/**
	 * Created in onCreateView and filled on a retrieval success; tests can swap it through
	 * CallFromTestsOnly.setAdapter.
	 */
	private AuditTrailRowAdapter listAdapter;
	
	/**
	 * Stores the uuid in the arguments bundle, which the framework keeps across re-creation,
	 * unlike a constructor field.
	 */
	public static CylinderEditAuditTrailFragment newInstance(String cylUuid) {
		Logger.debug(TAG, String.format("newInstance(cylinderUuid=[%s])", cylUuid));
		CylinderEditAuditTrailFragment fragment = new CylinderEditAuditTrailFragment();
		Bundle args = new Bundle();
		args.putString(ARG_CYLINDER_UUID, cylUuid);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		logger.debug("onResume()");
		// Shows the time zone note only when the device default zone and the zone from
		// SystemTimeUtil disagree. This relies on onCreateView having bound the text view first.
		timeZoneDiffersInfoTextView.setVisibility(
				SystemTimeUtil.clientAndSystemHaveSameTime(TimeZone.getDefault(), SystemTimeUtil.getTimeZone()) ? View.GONE : View.VISIBLE);
		
		// Registration here and unregistration in onPause limit event delivery to the resumed
		// state. A result posted while paused is not seen by these handlers.
		EventBusProvider.registerIfNotRegistered(this);
		EventBusProvider.post(new AppView("cylinder_edit_audit_trails"));
		
		// Re-reads the cylinder because its request state may have changed while away, for example
		// after returning from AuditTrailRequestActivity.
		CylinderDto selectedCylinder = getSelectedCylinder();
		updateHeader(selectedCylinder);
		updateAuditTrailRequestButtonVisibility(selectedCylinder);
	}
	
	/**
	 * Runs before onCreateView, so the calendars exist when the date buttons are first labelled.
	 * Each picker opens on its own default day.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Example: on 15 March the start default is 15 February 00:00 and the end default is 15
		// March 23:59.
		startDate = getDefaultStartDate();
		startDatePickerDialog = DatePickerDialog.newInstance(this, startDate.get(Calendar.YEAR),
				startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH));
		
		endDate = getDefaultEndDate();
		endDatePickerDialog = DatePickerDialog.newInstance(this, endDate.get(Calendar.YEAR),
				endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH));
	}
	
	/**
	 * Binds all views, hides the parts that depend on data, shows the progress bar, and starts
	 * retrieval. The AuditTrailsRetrieval* handlers later hide the bar and reveal content.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		logger.debug(String.format("onCreateView(inflater=[%s], container=[%s], " +
				"savedInstanceState=[%s])", inflater, container, savedInstanceState));
		rootView = inflater.inflate(R.layout.fragment_cylinder_audit_trail, container, false);
		progressBar =
				(ProgressBar) rootView.findViewById(R.id.fragment_cylinder_audit_trails_progressbar);
		
		final CylinderDto cylinder = getSelectedCylinder();
		
		requestAuditTrailButton = (Button) rootView.findViewById(R.id
				.fragment_cylinder_audit_trails_request_audit_trail_button);
		requestAuditTrailButton.setOnClickListener(this);
		cancelRequestAuditTrailButton = (Button) rootView.findViewById(R.id
				.fragment_cylinder_audit_trails_cancel_request_audit_trail_button);
		cancelRequestAuditTrailButton.setOnClickListener(this);
		// Must follow both button lookups, since it sets the visibility of each.
		updateAuditTrailRequestButtonVisibility(cylinder);
		
		datePickerContainer = rootView.findViewById(R.id.datePickerContainer);
		// Stays hidden until a retrieval success yields at least one open entry.
		datePickerContainer.setVisibility(View.GONE);
		startDateButton = (Button) rootView.findViewById(R.id.start_date_button);
		startDateButton.setOnClickListener(this);
		endDateButton = (Button) rootView.findViewById(R.id.end_date_button);
		endDateButton.setOnClickListener(this);
		errorInfo = (TextView) rootView.findViewById(R.id.error_info);
		// Shown only by onDateSet when the end date falls before the start date.
		errorInfo.setVisibility(View.GONE);
		
		timeZoneDiffersInfoTextView = (TextView) rootView.findViewById(
				R.id.fragment_cylinder_audit_trail_timezone_info_textview);
		
		View infoButton =
				rootView.findViewById(R.id.fragment_cylinder_audit_trail_table_info_button);
		infoButton.setOnClickListener(this);
		
		contextInfoTextView = (TextView) rootView.findViewById(
				R.id.fragment_cylinder_audit_trails_header_bodytext);
		
		linkToTaskListContainer = rootView.findViewById(R.id
				.fragment_cylinder_audit_trails_header_link_to_task_list_container);
		linkToTaskListContainer.setOnClickListener(this);
		
		// Installed cylinders show their display name; others fall back to their marking.
		String cylinderTitle = cylinder.isInstalled() ? CylinderUtil.getDisplayName(cylinder) :
				cylinder.getMarking();
		TextView cylinderName =
				(TextView) rootView.findViewById(R.id.fragment_cylinder_audit_trails_header_title);
		cylinderName.setText(cylinderTitle);
		// Must come after contextInfoTextView and linkToTaskListContainer are bound, since
		// updateHeader writes to both.
		updateHeader(cylinder);
		
		ListView listView = (ListView) rootView.findViewById(android.R.id.list);
		listAdapter = new AuditTrailRowAdapter(getActivity(), new ArrayList<AuditTrailEntryDto>());
		listView.setAdapter(listAdapter);
		
		// Both groups stay hidden until updateBodyInformationVisibility picks one after a
		// successful retrieval.
		rootView.findViewById(android.R.id.empty).setVisibility(View.GONE);
		rootView.findViewById(R.id.non_empty).setVisibility(View.GONE);
		
		progressBar.setVisibility(View.VISIBLE);
		// The result comes back as an AuditTrailsRetrievalSucceeded or AuditTrailsRetrievalFailed
		// event on the event bus.
		retrieveAuditTrails(cylinder.getUuid());
		return rootView;
	}
	
	/**
	 * Calendar months are zero-based, so the month goes through
	 * TimeUtil.calendarMonthToIso8601Month before DateTimeUtil formats the label.
	 */
	private static void updateButtonWithDate(Button button, Calendar date) {
		button.setText(
				DateTimeUtil.getLocalizedDate(date.get(Calendar.YEAR),
						TimeUtil.calendarMonthToIso8601Month(date.get(Calendar.MONTH)),
						date.get(Calendar.DAY_OF_MONTH)));
	}
	
	/**
	 * Exactly one of the request and cancel buttons is visible, chosen by whether an access log is
	 * already requested.
	 */
	private void updateAuditTrailRequestButtonVisibility(CylinderDto cylinder) {
		if (cylinder.isAccessLogRequested()) {
			requestAuditTrailButton.setVisibility(View.GONE);
			cancelRequestAuditTrailButton.setVisibility(View.VISIBLE);
		}
		else {
			requestAuditTrailButton.setVisibility(View.VISIBLE);
			cancelRequestAuditTrailButton.setVisibility(View.GONE);
		}
	}
	
	private CylinderDto getSelectedCylinder() {
		// The uuid comes from the arguments set by newInstance.
		String cylUuid = getArguments().getString(ARG_CYLINDER_UUID);
		return cylinderRepository.get(cylUuid);
	}
	
	private void retrieveAuditTrails(String cylUuid) {
		// The service is addressed by an action string and a uuid extra. These literals must match
		// what ReportingIntentService reads.
		Intent retrieveAuditTrails = new Intent(getActivity(), ReportingIntentService.class);
		retrieveAuditTrails.setAction("ReportingIntentService.ACTION_REFRESH_LIST");
		retrieveAuditTrails.putExtra("ReportingIntentService.ARGS_CYLINDER_UUID", cylUuid);
		getActivity().startService(retrieveAuditTrails);
	}
	
	@Override
	public void onClick(View v) {
		logger.debug(String.format("onClick(v=[%s])", v));
		// Each case matches a view registered in onCreateView; anything else is only logged.
		switch (v.getId()) {
			
			case R.id.fragment_cylinder_audit_trails_request_audit_trail_button:
				startAuditTrailRequestActivityOrShowErrorMessage();
				break;
			
			case R.id.fragment_cylinder_audit_trails_cancel_request_audit_trail_button:
				sendRequestCancelAuditTrailIntentOrShowErrorMessage();
				break;
			
			case R.id.start_date_button:
				// Both pickers are shown through the activity's FragmentManager from
				// getFragmentManager, not the fragment's parent manager used for the other
				// dialogs.
				startDatePickerDialog.show(requireActivity().getFragmentManager(), DATE_PICKER_DIALOG_TAG);
				break;
			
			case R.id.end_date_button:
				endDatePickerDialog.show(requireActivity().getFragmentManager(), DATE_PICKER_DIALOG_TAG);
				break;
			
			case R.id.fragment_cylinder_audit_trail_table_info_button:
				// Opens a dialog explaining the table's colour coding.
				new ColorInformationDialogFragment().show(getParentFragmentManager(),
						"ColorInformationDialogFragment");
				break;
			
			case R.id.fragment_cylinder_audit_trails_header_link_to_task_list_container:
				// The task-list link is reachable only while an access log is requested, because
				// updateHeaderComponentVisibility hides it otherwise.
				startTaskListActivity();
				break;
			
			default:
				logger.error(String.format("Unknown view: %s", v));
				break;
		}
	}
	
	private void startTaskListActivity() {
		Intent intent = new Intent(getActivity(), TaskListActivity.class);
		startActivity(intent);
		BehaviourTracker.trackEvent(getActivity(), new ButtonEvent("task_list"));
	}
	
	/**
	 * A cylinder with started tasks gets a warning toast and no progress dialog. Otherwise the
	 * progress dialog is shown first, because the request result handlers look it up by its
	 * default tag.
	 */
	private void startAuditTrailRequestActivityOrShowErrorMessage() {
		CylinderDto cylinder = getSelectedCylinder();
		if (cylinder.hasStartedTasks()) {
			Toast.makeText(getActivity(), getString(R.string.cylinder_audit_trail_request_warning), Toast.LENGTH_SHORT).show();
		} else {
			ProgressDialogFragment.showWithDefaultTag(getParentFragmentManager());
			sendAuditTrailRequestIntent();
		}
	}
	
	/**
	 * Uses the same guard as the request path, with its own warning. Here the cancel goes straight
	 * to CylindersIntentService, with no screen in between.
	 */
	private void sendRequestCancelAuditTrailIntentOrShowErrorMessage() {
		CylinderDto cylinder = getSelectedCylinder();
		if (cylinder.hasStartedTasks()) {
			Toast.makeText(getActivity(), getString(R.string.cylinder_audit_trail_cancel_warning), Toast.LENGTH_SHORT).show();
		} else {
			ProgressDialogFragment.showWithDefaultTag(getParentFragmentManager());
			sendAuditTrailRequestCancelIntent();
		}
	}
	
	private void sendAuditTrailRequestIntent() {
		Intent intent = new Intent(getActivity(), AuditTrailRequestActivity.class);
		intent.putExtra("AuditTrailRequestActivity.ARG_CYLINDER_UUID", getSelectedCylinder().getUuid());
		startActivity(intent);
	}
	
	/**
	 * The result arrives as a CylinderAuditTrailRequestCancelSucceeded or
	 * CylinderAuditTrailRequestCancelFailed event.
	 */
	private void sendAuditTrailRequestCancelIntent() {
		Intent cancelRequest = new Intent(getActivity(), CylindersIntentService.class);
		cancelRequest.setAction("CylindersIntentService.ACTION_CANCEL_REQUEST_AUDIT_TRAILS");
		cancelRequest.putExtra("CylindersIntentService.ARGS_TASKLIST_CYLINDER_UUID", getSelectedCylinder().getUuid());
		getActivity().startService(cancelRequest);
	}
	
	/**
	 * Expects the progress dialog from the cancel click to still be attached under the default
	 * tag. The analytics value is -1 for failure and 1 in the success handlers.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(CylinderAuditTrailRequestCancelFailed event) {
		logger.debug(String.format("onEvent(event=[%s])", event));
		ProgressDialogFragment progressDialog =
				ProgressDialogFragment.findDialogWithDefaultTag(getParentFragmentManager());
		BehaviourTracker.trackEvent(getActivity(),
				new UserActionEvent("cylinder_audit_trail_request_status_save", "", -1L));

		// A validation error reuses the started-tasks warning text; any other error code shows the
		// generic save failure.
		progressDialog.showFailure(event.getErrorCode() == ErrorCode.VALIDATION_ERROR
				? getString(R.string.cylinder_audit_trail_cancel_warning) : getString(R.string.generic_saving_failed));

		// Refreshes from the repository so the buttons match the stored state after the failure.
		updateAuditTrailRequestButtonVisibility(getSelectedCylinder());
	}

	/**
	 * Mirrors the cancel-failure handler for a new request, with the request warning for
	 * validation errors.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(CylinderAuditTrailRequestFailed event) {
		logger.debug(String.format("onEvent(event=[%s])", event));
		ProgressDialogFragment progressDialog =
				ProgressDialogFragment.findDialogWithDefaultTag(getParentFragmentManager());
		BehaviourTracker.trackEvent(getActivity(),
				new UserActionEvent("cylinder_audit_trail_request_status_save", "", -1L));

		progressDialog.showFailure(event.getErrorCode() == ErrorCode.VALIDATION_ERROR
				? getString(R.string.cylinder_audit_trail_request_warning) : getString(R.string.generic_saving_failed));
		updateAuditTrailRequestButtonVisibility(getSelectedCylinder());
	}
	
	/**
	 * On success the dialog shows the saved message with a callback that does nothing. The buttons
	 * and header then follow the updated cylinder, so the task-list link hides after a cancel.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(CylinderAuditTrailRequestCancelSucceeded event) {
		logger.debug(String.format("onEvent(event=[%s])", event));
		ProgressDialogFragment progressDialog = ProgressDialogFragment.findDialogWithDefaultTag(getParentFragmentManager());
		BehaviourTracker.trackEvent(getActivity(), new UserActionEvent("cylinder_audit_trail_request_status_save", "", 1L));
		progressDialog.showSaved(getString(R.string.generic_success_saved), new ProgressDialogFragment.EmptySuccessCallback());
		updateAuditTrailRequestButtonVisibility(getSelectedCylinder());
		updateHeader(getSelectedCylinder());
	}

	/**
	 * After a successful request the cylinder reads as requested, so the cancel button and the
	 * task-list link appear.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(CylinderAuditTrailRequestSucceeded event) {
		logger.debug(String.format("onEvent(event=[%s])", event));
		ProgressDialogFragment progressDialog = ProgressDialogFragment.findDialogWithDefaultTag(getParentFragmentManager());
		BehaviourTracker.trackEvent(getActivity(), new UserActionEvent("cylinder_audit_trail_request_status_save", "", 1L));
		progressDialog.showSaved(getString(R.string.generic_success_saved), new ProgressDialogFragment.EmptySuccessCallback());
		updateAuditTrailRequestButtonVisibility(getSelectedCylinder());
		updateHeader(getSelectedCylinder());
	}
	
	/**
	 * Maps the error code to a message via ErrorMessageCreator and hides the progress bar. The
	 * date picker and both list groups stay hidden.
	 */
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(AuditTrailsRetrievalFailed event) {
		logger.debug(String.format("onEvent(event=[%s])", event));
		ErrorMessageCreator creator = new ErrorMessageCreator();
		String errorMessage = creator.getErrorMessage(getActivity(), event.getErrorCode());
		Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_SHORT).show();
		progressBar.setVisibility(View.GONE);
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEvent(AuditTrailsRetrievalSucceeded event) {
		logger.debug(String.format("onEvent(event=[%s])", event));
		progressBar.setVisibility(View.GONE);
		
		// Copies the event's list because CollectionUtils.filter removes non-matching items in
		// place. Example: five entries with two open events leave two.
		List<AuditTrailEntryDto> auditTrails = new ArrayList<>(event.getAuditTrails());
		CollectionUtils.filter(auditTrails, new Predicate<AuditTrailEntryDto>() {
			@Override
			public boolean evaluate(AuditTrailEntryDto auditTrailEntryDto) {
				return auditTrailEntryDto.isOpenEvent();
			}
		});
		// The date picker is only offered when there is something to filter.
		if (!auditTrails.isEmpty()) {
			datePickerContainer.setVisibility(View.VISIBLE);
			updateButtonWithDate(startDateButton, startDate);
			updateButtonWithDate(endDateButton, endDate);
		}
		listAdapter.replace(auditTrails);
		// Keeps the empty-result text in step with later adapter changes, such as a new interval
		// picked in onDateSet.
		listAdapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				refreshEmptySearchResult();
			}
			
			@Override
			public void onInvalidated() {
				refreshEmptySearchResult();
			}
		});
		// Applies the current interval right away, so the first display already uses the defaults
		// or earlier picks.
		listAdapter.filterInterval(startDate, endDate);
		// Chooses the empty or non-empty group from the adapter's isEmpty after replace and
		// filterInterval.
		updateBodyInformationVisibility(rootView);
		updateHeader(getSelectedCylinder());
	}
	
	/**
	 * Shows the empty-result text while the adapter reports no rows, for example when the chosen
	 * interval contains no entries.
	 */
	private void refreshEmptySearchResult() {
		TextView emptyTextView = (TextView) rootView.findViewById(R.id
				.fragment_cylinder_audit_trail_table_empty_textview);
		emptyTextView.setVisibility(listAdapter.isEmpty() ? View.VISIBLE : View.GONE);
	}
	
	private void updateHeader(CylinderDto cylinder) {
		updateHeaderTexts(cylinder);
		updateHeaderComponentVisibility(cylinder);
	}
	
	/**
	 * The task-list link only makes sense while a request is pending.
	 */
	private void updateHeaderComponentVisibility(CylinderDto cylinder) {
		linkToTaskListContainer.setVisibility(cylinder.isAccessLogRequested() ? View.VISIBLE : View.GONE);
	}
	
	@Override
	public void onPause() {
		logger.debug("onPause()");
		// Unregistered before super.onPause, pairing with the registration in onResume.
		EventBusProvider.unregister(this);
		super.onPause();
	}
	
	/**
	 * The parameter shadows the rootView field; callers pass the inflated root.
	 */
	private void updateBodyInformationVisibility(View rootView) {
		View emptyGroup = rootView.findViewById(android.R.id.empty);
		View nonEmptyGroup = rootView.findViewById(R.id.non_empty);
		if (listAdapter.isEmpty()) {
			emptyGroup.setVisibility(View.VISIBLE);
			nonEmptyGroup.setVisibility(View.GONE);
		}
		else {
			emptyGroup.setVisibility(View.GONE);
			nonEmptyGroup.setVisibility(View.VISIBLE);
		}
	}
	
	private void updateHeaderTexts(CylinderDto cylinder) {
		String informationText;
		// Pending and assigned shows the first line only. Pending but unassigned adds the second
		// line. With no request pending, the general info text is shown.
		if (cylinder.isAccessLogRequested() && cylinder.isAssigned()) {
			informationText = getString(R.string.cylinder_audit_trail_request_pending_body1);
		}
		else if (cylinder.isAccessLogRequested()) {
			informationText = String.format("%s%n%s",
					getString(R.string.cylinder_audit_trail_request_pending_body1),
					getString(R.string.cylinder_audit_trail_request_pending_body2));
		}
		else {
			informationText = getString(R.string.cylinder_audit_trail_request_info);
		}
		contextInfoTextView.setText(informationText);
	}
	
	/**
	 * Goes back one calendar month from SystemTimeUtil's current time and sets the time to 00:00.
	 * Calendar clamps the day, so 31 March becomes 28 or 29 February.
	 */
	private static Calendar getDefaultStartDate() {
		Calendar calendar = SystemTimeUtil.getCalendar();
		calendar.add(Calendar.MONTH, -1);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		return calendar;
	}
	
	/**
	 * Sets the current day's time to 23:59, so entries from today up to that minute fall inside
	 * the default interval.
	 */
	private static Calendar getDefaultEndDate() {
		Calendar calendar = SystemTimeUtil.getCalendar();
		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		return calendar;
	}
	
	@Override
	public void onDateSet(DatePickerDialog dialog, int year, int month, int day) {
		logger.debug(String.format(Locale.ROOT, "onDateSet(dialog=[%s], year=[%d], month=[%d], " +
				"day=[%d])", dialog, year, month, day));
		try {
			// The dialog is told apart by equality with the stored picker instances, since both
			// call back into this same method.
			if (startDatePickerDialog.equals(dialog)) {
				updateFilterAndSearchResult(year, month, day, startDateButton, startDate);
			}
			else if (endDatePickerDialog.equals(dialog)) {
				updateFilterAndSearchResult(year, month, day, endDateButton, endDate);
			}
			else {
				throw new IllegalArgumentException(String.format("Unknown date picker: %s", dialog));
			}
		}
		catch (InvalidDateIntervalException e) {
			logger.warning(String.format("Invalid date range: [%s] to [%s]", startDate, endDate), e);
			errorInfo.setVisibility(View.VISIBLE);
		}
	}
	
	private void updateFilterAndSearchResult(int year, int month, int day, Button dateButton,
											 Calendar date) throws
			InvalidDateIntervalException {
		// Writes into the field Calendar passed in, so startDate or endDate itself changes. Hour
		// and minute keep their defaults of 00:00 and 23:59, so a one-day interval stays valid.
		date.set(Calendar.YEAR, year);
		date.set(Calendar.MONTH, month);
		date.set(Calendar.DAY_OF_MONTH, day);
		updateButtonWithDate(dateButton, date);
		validateDatesAndApplyFilter();
	}
	
	/**
	 * The error text is cleared only after validation passes, so a bad interval leaves both the
	 * error and the old filter in place.
	 */
	private void validateDatesAndApplyFilter() throws InvalidDateIntervalException {
		validateDateInterval();
		errorInfo.setVisibility(View.GONE);
		listAdapter.filterInterval(startDate, endDate);
	}
	
	private void validateDateInterval() throws InvalidDateIntervalException {
		// The comparison is strict, so equal start and end times are accepted.
		if (endDate.before(startDate)) {
			throw new InvalidDateIntervalException();
		}
	}
	
	/**
	 * A checked exception that never leaves this class; onDateSet turns it into the visible error
	 * text.
	 */
	private static class InvalidDateIntervalException extends Exception {
		private static final long serialVersionUID = -3760752018030981947L;
	}

	/**
	 * Exposes private state to tests; its private constructor blocks instances.
	 */
	static final class CallFromTestsOnly {
		private CallFromTestsOnly() {
			// Prevent instantiation
		}
		
		static int getProgressBarVisibility(CylinderEditAuditTrailFragment fragment) {
			return fragment.progressBar.getVisibility();
		}
		
		/**
		 * Replaces only the field; the ListView keeps the adapter set in onCreateView.
		 */
		static void setAdapter(CylinderEditAuditTrailFragment fragment, AuditTrailRowAdapter adapter) {
			fragment.listAdapter = adapter;
		}

		static DatePickerDialog getStartDatePickerDialog(CylinderEditAuditTrailFragment fragment) {
			return fragment.startDatePickerDialog;
		}

		static DatePickerDialog getEndDatePickerDialog(CylinderEditAuditTrailFragment fragment) {
			return fragment.endDatePickerDialog;
		}
	}
}
