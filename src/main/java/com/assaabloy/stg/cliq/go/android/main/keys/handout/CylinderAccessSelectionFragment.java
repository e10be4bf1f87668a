/*
 * A wizard step where the user picks several cylinders for the key being handed out. onCreateView
 * loads every cylinder from the repository into a multi-select adapter, passing it the key UUID
 * that an earlier step stored in the wizard state. It then preselects cylinders. If this step has
 * saved a list before, that list is used. Otherwise the key's current or added authorizations are
 * used. Clicks hand the cylinder UUID to the adapter and refresh the Next button.
 * onSaveWizardState writes the adapter's selection back under the same state key that
 * getPreSelectedCylinders reads, so returning to the step restores the choices.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.handout;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.assaabloy.stg.cliq.android.common.util.CollectionUtil;
import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.dataprovider.CylinderRepositoryFactory;
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepositoryFactory;
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository;
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto;
import com.assaabloy.stg.cliq.go.android.domain.KeyDto;
import com.assaabloy.stg.cliq.go.android.domain.LoalEntryDto;
import com.assaabloy.stg.cliq.go.android.main.comparator.CylinderListComparator;
import com.assaabloy.stg.cliq.go.android.main.cylinders.CylinderMultipleSelectionSearchableAdapter;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStateHandler;
import com.assaabloy.stg.cliq.go.android.main.wizard.WizardStepFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.IterableUtils;
import org.apache.commons.collections4.Predicate;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class CylinderAccessSelectionFragment extends WizardStepFragment implements AdapterView.OnItemClickListener {

    public static final String TAG = "CylinderAccessSelectionFragment";
    private final Repository<KeyDto> keyRepository = KeyRepositoryFactory.create();
    private final Repository<CylinderDto> cylinderRepository = CylinderRepositoryFactory.create();
    private CylinderMultipleSelectionSearchableAdapter adapter;

    public CylinderAccessSelectionFragment() {
        super(TAG);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug(String.format(
            "onCreateView(inflater=[%s], container=[%s], savedInstanceState=[%s])", inflater, container, savedInstanceState));

        View rootView = inflater.inflate(R.layout.fragment_handout_access, container, false);
        // Reading the key UUID here means the key selection step must already have saved it.
        // Otherwise the adapter is built with whatever the state handler returns for a missing
        // entry.
        adapter = new CylinderMultipleSelectionSearchableAdapter(getActivity(), cylinderRepository.list(), getKeyToHandoutUuid());
        adapter.sort(new CylinderListComparator());
        final StickyListHeadersListView listView = (StickyListHeadersListView) rootView.findViewById(android.R.id.list);
        listView.setAreHeadersSticky(false);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        // The UUIDs are filtered against the adapter's own list, so an authorization for a
        // cylinder absent from the repository list is never selected.
        final List<String> listOfSelectedKeys = getPreSelectedCylinders();

        adapter.selectCylinders(IterableUtils.filteredIterable(listOfSelectedKeys, new Predicate<String>() {
            @Override
            public boolean evaluate(String uuid) {
                return adapter.containsCylinderUuid(uuid);
            }
        }));
        return rootView;
    }

    private List<String> getPreSelectedCylinders() {
        List<String> list = getWizardStateHandler().getList("KeyHandOutActivity.ARG_ACCESS_UUIDS");

        // A null list means this step never saved its state. A saved but empty list is kept as it
        // is, so clearing every cylinder is not undone by refilling from the key's authorizations.
        if(list == null) {
            list = new ArrayList<>();
            KeyDto key = keyRepository.get(getKeyToHandoutUuid());
            for (LoalEntryDto loalEntry : key.getAuthorizations()) {
                // Only current or added authorizations count as existing access. Entries in any
                // other state are left unselected.
                if (loalEntry.isCurrentState() || loalEntry.isAddedState()) {
                    list.add(loalEntry.getCylinderUuid());
                }
            }
        }
        return list;
    }

    private String getKeyToHandoutUuid() {
        return (String) getWizardStateHandler().get("KeyHandOutActivity.ARG_KEY_UUID_TO_HANDOUT");
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
        logger.debug(String.format(
                Locale.ROOT, "onItemClick(parent=[%s], view=[%s], position=[%d], id=[%d])", parent, view, position, id));

        CylinderDto item = adapter.getItem(position);
        String uuid = item.getUuid();
        // The adapter's selection, not the ListView's own checked items, is what onSaveWizardState
        // later reads.
        adapter.selectCylinder(uuid);

        getWizardStepsHandler().refreshNextButton();
    }

    @Override
    public int getStepTitleResourceId() {
        return R.string.generic_access;
    }

    @Override
    protected void onSaveWizardState(final WizardStateHandler wizardStateHandler) {
        // The selected UUIDs are turned into a serializable list before being stored in the wizard
        // state.
        wizardStateHandler.set("KeyHandOutActivity.ARG_ACCESS_UUIDS",
                CollectionUtil.toSerializableList(adapter.getSelectedCylinderUuids()));
    }

}
