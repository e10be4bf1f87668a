/*
 * Lists the keys that can take over the tasks of the chosen cylinders and, once one is picked,
 * asks a background service to assign them. Cylinder UUIDs come from wizard state. Keys are left
 * out if they are blocked, or if they appear as unauthorized, in current or removed state, in any
 * of those cylinders. Picking a key refreshes Next. Pressing Next shows a progress dialog and
 * starts the service. The service's success or failure event then arrives over the event bus while
 * the fragment is resumed, and it resolves that dialog.
 */
package com.assaabloy.stg.cliq.go.android.main.tasklist;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.assaabloy.stg.cliq.android.common.util.CollectionUtil;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.dataprovider.CylinderRepositoryFactory;
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepositoryFactory;
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository;
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto;
import com.assaabloy.stg.cliq.go.android.domain.KeyDto;
import com.assaabloy.stg.cliq.go.android.domain.LoukEntryDto;
import com.assaabloy.stg.cliq.go.android.errors.ErrorMessageCreator;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.external.CliqKeyStatusUpdated;
import com.assaabloy.stg.cliq.go.android.main.ProgressDialogFragment;
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker;
import com.assaabloy.stg.cliq.go.android.main.analytics.messages.UserActionEvent;
import com.assaabloy.stg.cliq.go.android.main.comparator.KeyStateNameMarkingComparator;
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.EditCylinderAssignedKeyFailed;
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.EditCylinderAssignedKeySuccess;
import com.assaabloy.stg.cliq.go.android.main.keys.KeySingleSelectionSearchableAdapter;
import com.assaabloy.stg.cliq.go.android.main.tasklist.services.TaskListIntentService;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStateHandler;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class TaskAssignFragment extends WizardStepFragment implements AdapterView.OnItemClickListener {

    public static final String TAG = "TaskAssignFragment";
    /**
     * Created in onCreateView; onResume, onPause, the click handler and the step checks all
     * dereference it, so they rely on the view having been created first.
     */
    private KeySingleSelectionSearchableAdapter adapter;

    private final Repository<KeyDto> keyRepository = KeyRepositoryFactory.create();
    private final Repository<CylinderDto> cylinderRepository = CylinderRepositoryFactory.create();

    public TaskAssignFragment() {
        super(TAG);
    }

    /**
     * Gives tests access to the private adapter; the private constructor keeps the holder itself
     * from being instantiated.
     */
    static final class CallFromTestsOnly {
        private CallFromTestsOnly() {
        }

        static String getSelectedKeyUuid(TaskAssignFragment fragment) {
            return fragment.adapter.getSelectedKeyUuid();
        }

        static KeySingleSelectionSearchableAdapter getAdapter(TaskAssignFragment fragment) {
            return fragment.adapter;
        }

        static void setAdapter(TaskAssignFragment fragment, KeySingleSelectionSearchableAdapter adapter) {
            fragment.adapter = adapter;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug(String.format("onCreateView(inflater=[%s], container=[%s], savedInstanceState=[%s])", inflater, container,
                savedInstanceState));

        final View rootView = inflater.inflate(R.layout.fragment_tasklist_assign, container, false);

        // The key list is filtered once, here, against the cylinders already in wizard state, then
        // sorted with the given comparator.
        adapter = KeySingleSelectionSearchableAdapter.createNonDeselectable(
                getActivity(), TAG, getAssignableKeys());
        adapter.sort(new KeyStateNameMarkingComparator());

        StickyListHeadersListView lv = (StickyListHeadersListView) rootView.findViewById(android.R.id.list);
        lv.setAreHeadersSticky(false);
        lv.setAdapter(adapter);
        lv.setOnItemClickListener(this);
        lv.setEmptyView(rootView.findViewById(android.R.id.empty));

        // Restores a selection saved by onSaveWizardState; it is reapplied only if that key is
        // still in the filtered list, so a key that has since become excluded is dropped.
        final String savedSelection = (String) getWizardStateHandler().get(TaskAssignActivity.ARG_KEY_TO_ASSIGN);
        if (adapter.containsKeyUuid(savedSelection)) {
            selectKey(savedSelection);
        }
        return rootView;
    }

    private List<KeyDto> getAssignableKeys() {
        // Blocked UUIDs are gathered into a set first, so each repository key needs one hash
        // lookup. For example, a key not blocked itself but listed as a current unauthorized entry
        // in one of three selected cylinders is excluded.
        final Set<String> keyUuidsBlockedInSelectedCylinders = getKeyUuidsBlockedInSelectedCylinders();
        List<KeyDto> keys = new ArrayList<>();
        for (KeyDto key : keyRepository.list()) {
            boolean keyBlocked = key.isBlocked();
            boolean repositoryKeyUuidBlockedInCylinder = keyUuidsBlockedInSelectedCylinders.contains(key.getUuid());
            if (!keyBlocked && !repositoryKeyUuidBlockedInCylinder) {
                keys.add(key);
            }
        }
        return keys;
    }

    /**
     * Selecting and refreshing Next happen together so the button never lags behind the adapter's
     * selection.
     */
    private void selectKey(String uuid) {
        adapter.selectKey(uuid);
        getWizardStepsHandler().refreshNextButton();
    }

    @Override
    public void onResume() {
        super.onResume();
        logger.debug("onResume()");
        adapter.onResume();
        // Subscribing only between onResume and onPause means result events posted while the
        // fragment is paused are not delivered to it.
        EventBusProvider.registerIfNotRegistered(this);
        getWizardStepsHandler().refreshNextButton();
    }

    @Override
    public void onPause() {
        logger.debug("onPause()");
        // Unregisters before calling super, the reverse of the order used in onResume.
        adapter.onPause();
        EventBusProvider.unregister(this);
        super.onPause();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        logger.debug(String.format(Locale.ROOT, "onItemClick(parent=[%s], view=[%s], position=[%d], id=[%d])",
                parent, view, position, id));
        selectKey(adapter.getItem(position).getUuid());
    }

    @Override
    public boolean isStepReadyForNext() {
        return adapter.hasSelectedKey();
    }

    @Override
    public void wantsToGoToNextStep() {
        logger.debug("wantsToGoToNextStep()");
        // Reaching here without a selected key throws rather than starting the service with no key
        // UUID.
        if (!adapter.hasSelectedKey()) {
            throw new IllegalStateException("The task(s) must be assigned to a key!");
        }
        // The dialog is shown before the service starts, so the result handlers below can find it
        // by its default tag.
        ProgressDialogFragment.showWithDefaultTag(getFragmentManager());
        startTaskListIntentService();
    }

    @Override
    protected void onSaveWizardState(WizardStateHandler wizardStateHandler) {
        // Removing the entry when nothing is selected keeps an earlier UUID from being restored by
        // onCreateView.
        if (adapter.hasSelectedKey()) {
            wizardStateHandler.set(TaskAssignActivity.ARG_KEY_TO_ASSIGN, adapter.getSelectedKeyUuid());
        } else {
            wizardStateHandler.remove(TaskAssignActivity.ARG_KEY_TO_ASSIGN);
        }
    }

    @Override
    public int getStepTitleResourceId() {
        return R.string.block_key_select_programming_key_header;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EditCylinderAssignedKeySuccess event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        ProgressDialogFragment progressDialog = getDialogWithDefaultTag();
        // RESULT_OK is set and the wizard advanced only inside the dialog's success callback,
        // after the saved confirmation has been shown.
        progressDialog.showSaved(getResources().getString(R.string.generic_saving_succeeded),
                new ProgressDialogFragment.SuccessCallback() {
                    @Override
                    public void success() {
                        getActivity().setResult(Activity.RESULT_OK);
                        getWizardStepsHandler().goToNextStep();
                    }
                });
        BehaviourTracker.trackEvent(getActivity(), new UserActionEvent("key_edit_assign_save", "", -1L));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EditCylinderAssignedKeyFailed event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        ProgressDialogFragment progressDialog = getDialogWithDefaultTag();
        // The failure text is shown in the same dialog and also sent as the analytics label,
        // whereas success sends an empty label.
        String errorMessage = new ErrorMessageCreator().getEditErrorMessage(getActivity(), event.getErrorCode());
        progressDialog.showFailure(errorMessage);
        BehaviourTracker.trackEvent(getActivity(), new UserActionEvent("key_edit_assign_save", errorMessage, -1L));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CliqKeyStatusUpdated event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        // startService returns at once, so the list is redrawn without waiting for the repository
        // reload it requests.
        refreshRepositories();
        adapter.notifyDataSetChanged();
    }

    private void startTaskListIntentService() {
        Intent intent = new Intent(getActivity(), TaskListIntentService.class);
        intent.setAction("TaskListIntentService.ACTION_TASKLIST_ASSIGN_KEY");
        // One intent carries the selected key and every selected cylinder UUID, so a single
        // service call covers all of them.
        intent.putExtra("TaskListIntentService.EXTRA_TASKLIST_ASSIGN_KEY_UUID", adapter.getSelectedKeyUuid());
        intent.putStringArrayListExtra("TaskListIntentService.EXTRA_TASKLIST_ASSIGN_CYLINDER_UUIDS",
                CollectionUtil.toSerializableList(getSelectedCylinderUuids()));
        getActivity().startService(intent);
    }

    private void refreshRepositories() {
        Intent intent = new Intent(getActivity(), TaskListIntentService.class);
        intent.setAction("TaskListIntentService.ACTION_TASKLIST_UPDATE_REPOS");
        getActivity().startService(intent);
    }

    private Set<String> getKeyUuidsBlockedInSelectedCylinders() {
        Set<String> keyUuidsBlockedInCylinders = new HashSet<>();
        for (String cylinderUuid : getSelectedCylinderUuids()) {
            CylinderDto cylinder = cylinderRepository.get(cylinderUuid);
            for (LoukEntryDto loukEntry : cylinder.getUnauthorizedKeys()) {
                // Only entries in current or removed state count; unauthorized entries in any
                // other state leave the key assignable.
                if (loukEntry.isCurrentState() || loukEntry.isRemovedState()) {
                    keyUuidsBlockedInCylinders.add(loukEntry.getKeyUuid());
                }
            }
        }
        return keyUuidsBlockedInCylinders;
    }

    @SuppressWarnings("unchecked")
    private List<String> getSelectedCylinderUuids() {
        // Unchecked cast: the activity stored the intent's string ArrayList under this key, so
        // this returns whatever list the launching intent supplied.
        return (List<String>) getWizardStateHandler().get(TaskAssignActivity.ARG_CYLINDER_UUIDS);
    }

    private ProgressDialogFragment getDialogWithDefaultTag() {
        // The dialog is looked up by its default tag on each result rather than held in a field.
        return ProgressDialogFragment.findDialogWithDefaultTag(getFragmentManager());
    }
}
