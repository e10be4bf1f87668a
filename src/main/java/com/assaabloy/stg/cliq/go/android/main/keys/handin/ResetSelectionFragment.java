/*
 * Wizard step where the user chooses whether the handed-in key is reset, shown as a two-row list.
 * The choice is held in willReset. It is seeded from the wizard state entry
 * "KeyHandInActivity.ARG_KEY_UUID_RESET" (false when absent) and written back to that entry in
 * onSaveWizardState, where the summary step reads it. Row positions match the adapter's: 0 keeps
 * the key and 1 resets it.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.handin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStateHandler;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ResetSelectionFragment extends WizardStepFragment implements AdapterView.OnItemClickListener {
    public static final String TAG = "ResetSelectionFragment";
    private static final int RESET = 1;
    private static final int ROW_DONT_RESET = 0;
    /**
     * True only when row 1 is the last row picked or the value restored from the wizard state.
     */
    private boolean willReset;
    private ResetSelectionAdapter adapter;
    private StickyListHeadersListView listView;

    public ResetSelectionFragment() {
        super(TAG);
    }

    public static ResetSelectionFragment newInstance() {
        ResetSelectionFragment fragment = new ResetSelectionFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public int getStepTitleResourceId() {
        return R.string.hand_in_options_header;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_handin_key_reset, container, false);

        BehaviourTracker.trackAppView(getActivity(), "key_hand_in_reset");

        adapter = new ResetSelectionAdapter(getActivity(), getResetOptions());
        // Example: with no saved value this gives false, so row 0 (keep) is checked.
        willReset = getWizardStateHandler().get("KeyHandInActivity.ARG_KEY_UUID_RESET", Boolean.FALSE);
        adapter.setSelectedResetChoice(willReset ? RESET : ROW_DONT_RESET);

        listView = (StickyListHeadersListView) rootView.findViewById(android.R.id.list);
        listView.setAreHeadersSticky(false);
        listView.setAdapter(adapter);
        listView.getDivider().setVisible(false, false);
        listView.setOnItemClickListener(this);
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping row 1 sets willReset to true and moves the check mark there;
        // notifyDataSetChanged is needed because the adapter only stores the choice and does not
        // redraw itself.
        willReset = position == RESET;
        adapter.setSelectedResetChoice(position);
        adapter.notifyDataSetChanged();
    }

    StickyListHeadersListView getListView() {
        return listView;
    }

    private String[] getResetOptions() {
        // The summary step indexes this same array, so its order must stay keep first and reset
        // second.
        return getResources().getStringArray(R.array.reset_values);
    }

    @Override
    protected void onSaveWizardState(WizardStateHandler wizardStateHandler) {
        wizardStateHandler.set("KeyHandInActivity.ARG_KEY_UUID_RESET", willReset);
    }
}
