/*
 * Lets the user pick the weekly access schedule for a key being handed out, as one step of a
 * wizard. onCreateView loads the key from the repository, takes the desired schedule from wizard
 * state or else from the key's stored desired intervals, and parses the programmed intervals. It
 * shows both schedules in a two-page pager with a list view and a week view. Adding and editing
 * intervals go through a TimeIntervalDialogFragment whose result comes back through
 * onActivityResult, and every change to desiredSchedule ends in refresh so the pager always holds
 * the current pair. The chosen schedule is written back to wizard state under the same key that
 * onCreateView reads.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.handout;

import android.app.Activity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import androidx.viewpager.widget.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepositoryFactory;
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository;
import com.assaabloy.stg.cliq.go.android.domain.KeyDto;
import com.assaabloy.stg.cliq.go.android.domain.ScheduleDto;
import com.assaabloy.stg.cliq.go.android.domain.schedule.Schedule;
import com.assaabloy.stg.cliq.go.android.domain.schedule.TimeInterval;
import com.assaabloy.stg.cliq.go.android.main.SlidingTabLayout;
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker;
import com.assaabloy.stg.cliq.go.android.main.keys.schedule.ScheduleActionListener;
import com.assaabloy.stg.cliq.go.android.main.keys.schedule.ScheduleListViewFragment;
import com.assaabloy.stg.cliq.go.android.main.keys.schedule.SchedulePagerAdapter;
import com.assaabloy.stg.cliq.go.android.main.keys.schedule.ScheduleWeekViewFragment;
import com.assaabloy.stg.cliq.go.android.main.keys.schedule.TimeIntervalDialogFragment;
import com.assaabloy.stg.cliq.go.android.main.util.KeyScheduleUtil;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStateHandler;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment;

import java.util.List;
import java.util.Locale;

public class ScheduleSelectionFragment extends WizardStepFragment implements ScheduleActionListener {
    public static final String TAG = "ScheduleSelectionFragment";
    /**
     * The dialog is given one of these as its target request code, and onActivityResult uses it to
     * tell an add result from an edit result; any other code goes to the superclass.
     */
    private static final int REQUEST_ADD_TIME_PERIOD = 1001;
    private static final int REQUEST_EDIT_TIME_PERIOD = 1002;

    private CheckBox useScheduleCheckbox;
    private View content;
    private View noScheduleInfo;
    private Button addTimeIntervalButton;

    /**
     * The schedule being edited, changed in place by every add, edit, remove and checkbox toggle;
     * programmedSchedule is only assigned while loading and read afterwards.
     */
    private Schedule desiredSchedule;
    private Schedule programmedSchedule;
    private SchedulePagerAdapter schedulePagerAdapter;

    private final Repository<KeyDto> keyRepository = KeyRepositoryFactory.create();

    public ScheduleSelectionFragment() {
        super(TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug(String.format("onCreateView(inflater=[%s], container=[%s], savedInstanceState=[%s])", inflater, container, savedInstanceState));
        BehaviourTracker.trackAppView(getActivity(), "key_edit_schedule");
        View rootView = inflater.inflate(R.layout.fragment_handout_schedule, container, false);
        content = rootView.findViewById(R.id.fragment_handout_schedule_content);
        noScheduleInfo = rootView.findViewById(R.id.fragment_handout_schedule_no_schedule_info);

        addTimeIntervalButton = (Button) rootView.findViewById(R.id.fragment_key_details_schedule_add_time_interval);
        addTimeIntervalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showAddDialog();
            }
        });

        // The adapter also serves as the page-change listener, and it must exist before refresh is
        // first called at the end of this method.
        schedulePagerAdapter = new SchedulePagerAdapter(getChildFragmentManager(), new ScheduleListViewFragment(), new ScheduleWeekViewFragment());
        ViewPager viewpager = (ViewPager) rootView.findViewById(R.id.activity_key_schedule_viewpager);
        viewpager.setAdapter(schedulePagerAdapter);
        viewpager.addOnPageChangeListener(schedulePagerAdapter);
        SlidingTabLayout slidingTabs = (SlidingTabLayout) rootView.findViewById(R.id.fragment_key_edit_schedule_slidingtabs);
        slidingTabs.setViewPager(viewpager);

        // Checkbox to decide whether a schedule should be used or not
        this.useScheduleCheckbox = (CheckBox) rootView.findViewById(R.id.fragment_key_details_schedule_positive_checkbox);
        // The click listener sits on the surrounding container, not on the checkbox itself; the
        // listener reads the checkbox state and then sets it through turnOnSchedule or
        // turnOffSchedule.
        rootView.findViewById(R.id.switch_container).setOnClickListener(useScheduleCheckboxListener);

        KeyDto keyDto = keyRepository.get(getKeyUuid());
        ScheduleDto scheduleDto = keyDto.getSchedule();
        // A schedule already saved in wizard state takes priority, so edits survive leaving and
        // re-entering this step; only without one is it parsed from the key's stored desired
        // intervals.
        this.desiredSchedule = (Schedule) getWizardStateHandler().get("KeyHandOutActivity.ARG_SCHEDULE");
        if (desiredSchedule == null) {
            this.desiredSchedule = KeyScheduleUtil.parseRawIntervalsToSchedule(scheduleDto.getDesiredIntervals());
        }
        this.programmedSchedule = KeyScheduleUtil.parseRawIntervalsToSchedule(scheduleDto.getProgrammedIntervals());

        // A schedule that reports a full week is shown as having no schedule: the content and the
        // add button are hidden and the checkbox is unchecked. These calls need the views looked
        // up above.
        if (desiredSchedule.isFullWeekSchedule()) {
            turnOffSchedule();
        } else {
            turnOnSchedule();
        }

        refresh();

        return rootView;
    }

    private String getKeyUuid() {
        return (String) getWizardStateHandler().get("KeyHandOutActivity.ARG_KEY_UUID_TO_HANDOUT");
    }

    @Override
    public int getStepTitleResourceId() {
        return R.string.generic_schedule;
    }

    @Override
    protected void onSaveWizardState(WizardStateHandler wizardState) {
        wizardState.set("KeyHandOutActivity.ARG_SCHEDULE", desiredSchedule);
    }

    @Override
    public void onAddTimeInterval() {
        showAddDialog();
    }

    @Override
    public void onEditTimeInterval(TimeInterval timeIntervalToEdit) {
        showEditDialog(timeIntervalToEdit);
    }

    @Override
    public void onRemoveTimeInterval(TimeInterval timeInterval) {
        removeTimeInterval(timeInterval);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_ADD_TIME_PERIOD) {
            if (resultCode == Activity.RESULT_OK && data != null) {
                // The dialog returns a list, so a single add can bring several intervals; a
                // cancelled dialog or missing data only logs the result code.
                addTimeIntervals((List<TimeInterval>) data.getSerializableExtra("TimeIntervalDialogFragment.EXTRA_TIME_INTERVALS"));
            } else {
                logger.debug(String.format(Locale.ROOT, "Did not add time period (result = %d)", resultCode));
            }
        } else if (requestCode == REQUEST_EDIT_TIME_PERIOD) {
            // An edit result carries the interval as it was and as it is now, and
            // replaceTimeInterval swaps one for the other.
            replaceTimeInterval((TimeInterval) data.getSerializableExtra("TimeIntervalDialogFragment.EXTRA_OLD_TIME_INTERVAL"),
                    (TimeInterval) data.getSerializableExtra("TimeIntervalDialogFragment.EXTRA_NEW_TIME_INTERVAL"));
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void addTimeIntervals(List<TimeInterval> timeIntervals) {
        // An empty list changes nothing and skips the refresh.
        if (!timeIntervals.isEmpty()) {
            for (TimeInterval timeInterval : timeIntervals) {
                desiredSchedule.addTimeInterval(timeInterval);
            }
            refresh();
        }
    }

    private void replaceTimeInterval(TimeInterval oldTimeInterval, TimeInterval newTimeInterval) {
        // If the returned interval equals the original, the schedule is left alone and the pager
        // is not refreshed; otherwise the old interval is removed before the new one is added.
        if (!oldTimeInterval.equals(newTimeInterval)) {
            desiredSchedule.removeTimeInterval(oldTimeInterval);
            desiredSchedule.addTimeInterval(newTimeInterval);
            refresh();
        }
    }

    private void removeTimeInterval(TimeInterval timeInterval) {
        desiredSchedule.removeTimeInterval(timeInterval);
        refresh();
    }

    /**
     * Changes only the views and the checkbox, not desiredSchedule; the caller decides what the
     * schedule becomes.
     */
    private void turnOffSchedule() {
        content.setVisibility(View.GONE);
        noScheduleInfo.setVisibility(View.VISIBLE);
        addTimeIntervalButton.setVisibility(View.GONE);
        useScheduleCheckbox.setChecked(false);
    }

    private void turnOnSchedule() {
        content.setVisibility(View.VISIBLE);
        noScheduleInfo.setVisibility(View.GONE);
        addTimeIntervalButton.setVisibility(View.VISIBLE);
        useScheduleCheckbox.setChecked(true);
    }

    private void showAddDialog() {
        showDialog(REQUEST_ADD_TIME_PERIOD, new Bundle());
    }

    private void showEditDialog(TimeInterval timeIntervalToEdit) {
        Bundle args = new Bundle();
        args.putSerializable("TimeIntervalDialogFragment.ARG_OLD_TIME_INTERVAL", timeIntervalToEdit);

        showDialog(REQUEST_EDIT_TIME_PERIOD, args);
    }

    private void showDialog(int requestCode, Bundle args) {
        // Any dialog still attached under the shared tag is removed in the same transaction, so at
        // most one time-interval dialog is shown. Because the transaction goes on the back stack,
        // pressing back dismisses the dialog.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("TimeIntervalDialogFragment");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack("TimeIntervalDialogFragment");

        TimeIntervalDialogFragment dialogFragment = new TimeIntervalDialogFragment();
        // The target fragment and request code route the dialog's result back into this fragment's
        // onActivityResult.
        dialogFragment.setTargetFragment(this, requestCode);

        dialogFragment.setArguments(args);
        dialogFragment.setCancelable(true);
        dialogFragment.show(ft, "TimeIntervalDialogFragment");
    }

    /**
     * Both schedules are handed over together on every change, so the pager views always receive
     * the programmed and desired schedules as a pair.
     */
    private void refresh() {
        schedulePagerAdapter.setSchedules(programmedSchedule, desiredSchedule);
    }

    private final View.OnClickListener useScheduleCheckboxListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            logger.debug(String.format("onClick(view=[%s])", view));
            // The checkbox still holds its state from before this click, so checked means the user
            // is turning the schedule off. Turning off replaces all intervals with the seven-day
            // always schedule; turning on starts again from the intervals of the programmed
            // schedule.
            if (ScheduleSelectionFragment.this.useScheduleCheckbox.isChecked()) {
                turnOffSchedule();
                setDesiredScheduleToFullWeek();
            } else {
                turnOnSchedule();
                setDesiredScheduleToProgrammedSchedule();
            }
        }

        // Clears and then adds, so the same desiredSchedule object is kept rather than replaced.
        private void setDesiredScheduleToFullWeek() {
            desiredSchedule.removeAllTimeIntervals();
            Schedule schedule = Schedule.createSevenDayAlwaysSchedule();
            desiredSchedule.addAllTimeIntervals(schedule);
            refresh();
        }

        private void setDesiredScheduleToProgrammedSchedule() {
            desiredSchedule.removeAllTimeIntervals();
            desiredSchedule.addAllTimeIntervals(programmedSchedule);
            refresh();
        }
    };

    // region TestHooks

    static final class CallFromTestsOnly {
        /**
         * Private constructor so the hook is only used through its static method, which gives
         * tests read access to the private desiredSchedule.
         */
        private CallFromTestsOnly() {
        }

        static Schedule getDesiredSchedule(ScheduleSelectionFragment fragment){
            return fragment.desiredSchedule;
        }
    }

    // endregion
}
