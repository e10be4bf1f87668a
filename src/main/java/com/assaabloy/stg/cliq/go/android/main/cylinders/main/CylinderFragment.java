/*
 * Shows the cylinder list screen: loads cylinders from the repository, filters them by the active
 * FilterId, sorts them and hands them to a CylinderRowSearchableAdapter inside a sticky-header
 * list. A refresh starts when the fragment resumes or the user swipes: the spinner turns on and an
 * intent is sent to CylindersIntentService. Refresh results come back as event-bus events, which
 * the fragment receives only between onResume and onPause. The active filter and the selected
 * cylinder UUID survive recreation through the saved-state bundle. After each reload the selected
 * row is checked again through the data-set observer. The hosting context must implement
 * OnCylinderClickedListener, and taps on rows are forwarded to it.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.main;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.ThreadUtil;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.dataprovider.CylinderRepositoryFactory;
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository;
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto;
import com.assaabloy.stg.cliq.go.android.domain.predicates.IsInStock;
import com.assaabloy.stg.cliq.go.android.domain.predicates.IsInstalledPredicate;
import com.assaabloy.stg.cliq.go.android.main.ActionBarSearchView;
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker;
import com.assaabloy.stg.cliq.go.android.main.analytics.messages.UserActionEvent;
import com.assaabloy.stg.cliq.go.android.main.comparator.CylinderListComparator;
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.CylindersRefreshedFailed;
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.CylindersRefreshedSucceeded;
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.EditCylinderNameSucceeded;
import com.assaabloy.stg.cliq.go.android.main.cylinders.services.CylindersIntentService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class CylinderFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener,
        AdapterView.OnItemClickListener, ActionBarSearchView.SearchHandler {

    /**
     * Position 0 of the list view is the header inflated in onViewCreated, so a click there or
     * below is treated as no selection.
     */
    private static final int POSITION_WHEN_NOTHING_SELECTED = 0;

    /**
     * The host activity must implement this to receive the selected cylinder; assignListener
     * enforces it when the fragment is attached.
     */
    interface OnCylinderClickedListener {
        void onCylinderClicked(CylinderDto cylinderDto);
    }

    /**
     * Accessors that let tests read and replace private collaborators without going through the
     * fragment lifecycle.
     */
    static final class CallFromTestsOnly {
        private CallFromTestsOnly() {
        }

        static void setSwipeLayout(CylinderFragment cylinderFragment, SwipeRefreshLayout swipeLayout) {
            cylinderFragment.swipeLayout = swipeLayout;
        }

        static OnCylinderClickedListener getListener(CylinderFragment cylinderFragment) {
            return cylinderFragment.listener;
        }

        static void setListener(CylinderFragment cylinderFragment, OnCylinderClickedListener listener) {
            cylinderFragment.listener = listener;
        }

        static void setCylinderRowSearchableAdapter(CylinderFragment cylinderFragment, CylinderRowSearchableAdapter adapter) {
            cylinderFragment.cylinderRowSearchableAdapter = adapter;
        }

        static StickyListHeadersListView getListView(CylinderFragment cylinderFragment) {
            return cylinderFragment.listView;
        }
    }

    /**
     * Keys for the saved-state bundle; the filter is stored by its ordinal and the selection by
     * UUID.
     */
    private static final String ACTIVE_FILTER_ID = "CylinderFragment" + "ACTIVE_FILTER_ID";
    private static final String ACTIVE_CYLINDER_UUID = "CylinderFragment" + "ACTIVE_CYLINDER_UUID";

    public static final String TAG = "CylinderFragment";
    private final Logger logger = new Logger(this, TAG);
    /**
     * Shared by filterCylinders, updateFilter and onSaveInstanceState; starts as ALL and is
     * replaced on restore or when the filter changes.
     */
    private FilterId activeFilterId = FilterId.ALL;
    /**
     * UUID of the checked cylinder, or null when nothing is checked; used to re-check the row
     * after the list is rebuilt.
     */
    private String activeCylinderUuid;
    private View rootView;
    private SwipeRefreshLayout swipeLayout;
    private StickyListHeadersListView listView;
    private TextView emptyListText;
    private CylinderRowSearchableAdapter cylinderRowSearchableAdapter;
    private CylinderRowSearchableAdapterDataSetObserver observer;
    private OnCylinderClickedListener listener;
    private ActionBarSearchView searchView;
    private final Repository<CylinderDto> cylinderRepository = CylinderRepositoryFactory.create();

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        logger.debug(String.format("onActivityCreated(savedInstanceState=[%s])", savedInstanceState));

        // Only on recreation with a remembered selection: re-checks the row and tells the host
        // which cylinder was selected.
        if (savedInstanceState != null && activeCylinderUuid != null) {
            refreshActiveRow();
            CylinderDto cylinder = cylinderRepository.get(activeCylinderUuid);
            listener.onCylinderClicked(cylinder);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logger.debug(String.format("onCreate(savedInstanceState=[%s])", savedInstanceState));
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // If the key is missing, getInt returns 0, which parses to ALL.
            int position = savedInstanceState.getInt(ACTIVE_FILTER_ID);
            activeFilterId = FilterId.parseFromOrdinal(position);
            activeCylinderUuid = savedInstanceState.getString(ACTIVE_CYLINDER_UUID);
        }
        // Without this, onCreateOptionsMenu is never called, so no search view would exist.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug(String.format("onCreateView(inflater=[%s], container=[%s], savedInstanceState=[%s])",
                inflater, container, savedInstanceState));

        rootView = inflater.inflate(R.layout.fragment_cylinder, container, false);

        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.container_cylinder_header_swipe);
        initSwipeLayout(swipeLayout);

        listView = (StickyListHeadersListView) rootView.findViewById(android.R.id.list);
        // Passing false keeps section headers scrolling with the rows instead of pinning them at
        // the top.
        listView.setAreHeadersSticky(false);

        listView.setOnItemClickListener(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        // A footer row has no data item, so onItemClick treats a click on it as no selection.
        listView.addFooterView(inflater.inflate(R.layout.list_footer, container, false));

        emptyListText = (TextView) rootView.findViewById(R.id.fragment_cylinder_empty_text);

        return rootView;
    }

    private void initSwipeLayout(SwipeRefreshLayout swipeLayout) {
        swipeLayout.setOnRefreshListener(this);
        // The four colours are cycled by the refresh spinner.
        swipeLayout.setColorSchemeResources(R.color.assa_abloy_blue_dark, R.color.window_background_light_grey,
                R.color.assa_abloy_blue, R.color.window_background_light_grey);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        logger.debug(String.format("onViewCreated(view=[%s], savedInstanceState=[%s])", view, savedInstanceState));

        listView.addHeaderView(View.inflate(getActivity(), R.layout.fragment_cylinder_header, null));
        listView.setFastScrollEnabled(true);

        // The adapter starts empty; real data arrives only through refreshList after a refresh
        // event.
        List<CylinderDto> cylinders = Collections.emptyList();

        cylinderRowSearchableAdapter = new CylinderRowSearchableAdapter(getActivity(), cylinders);

        listView.setAdapter(cylinderRowSearchableAdapter);

        // The observer is built after the adapter exists because it is bound to that adapter
        // instance.
        setUpCylinderRowSearchableAdapterDataSetObserver(cylinders);

        cylinderRowSearchableAdapter.notifyDataSetChanged();
    }

    /**
     * Removes any earlier observer before registering a new one, so after repeated refreshes only
     * one observer listens to the adapter. The new observer gets the current list and search view,
     * and calls back into refreshActiveRow.
     */
    private void setUpCylinderRowSearchableAdapterDataSetObserver(List<CylinderDto> cylinders) {
        if (observer != null) {
            cylinderRowSearchableAdapter.unregisterDataSetObserver(observer);
        }
        // The anonymous subclass supplies refreshActiveRow, which is abstract in the observer
        // type.
        observer = new CylinderRowSearchableAdapterDataSetObserver(searchView, cylinders, cylinderRowSearchableAdapter, rootView) {
            @Override
            protected void refreshActiveRow() {
                CylinderFragment.this.refreshActiveRow();
            }
        };
        cylinderRowSearchableAdapter.registerDataSetObserver(observer);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        logger.debug(String.format("onCreateOptionsMenu(menu=[%s], inflater=[%s])", menu, inflater));

        inflater.inflate(R.menu.cylinder_activity_actions, menu);

        // The search view exists only after the menu is inflated, so the observer may have been
        // created with a null one; onPrepareOptionsMenu hands it over later.
        searchView = (ActionBarSearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchHandler(this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        logger.debug(String.format("onPrepareOptionsMenu(menu=[%s])", menu));

        // Gives the current observer the search view once the menu exists.
        if (observer != null) {
            observer.setSearchView(searchView);
        }
    }

    @Override
    public void onAttach(Context context) {
        logger.debug(String.format("onAttach(context=[%s])", context));
        super.onAttach(context);
        assignListener(context);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        logger.debug(String.format("onAttach(activity=[%s])", activity));
        super.onAttach(activity);

        // From API 23 (M), the Context overload is also delivered and already assigns the
        // listener, so this overload assigns only on older platforms.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            assignListener(activity);
        } else {
            logger.debug("Ignoring redundant invocation...");
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        logger.debug("onResume()");

        // The fragment must be registered before the refresh request below; otherwise the success
        // or failure event could be missed.
        EventBusProvider.registerIfNotRegistered(this);
        // Passing true lets the service skip the reload when it decides none is needed, whereas a
        // swipe in onRefresh forces it.
        requestRefresh(true);
        BehaviourTracker.trackAppView(getActivity(), "cylinders");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        logger.verbose(String.format("onSaveInstanceState(outState=[%s])", outState));

        // activeFilterId is only null if the filter was never set; then no filter key is written
        // and a restore falls back to ALL.
        if (activeFilterId != null) {
            outState.putInt(ACTIVE_FILTER_ID, activeFilterId.ordinal());
        }
        outState.putString(ACTIVE_CYLINDER_UUID, activeCylinderUuid);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        logger.debug("onPause()");

        EventBusProvider.unregister(this);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        logger.debug(String.format("onOptionsItemSelected(item=[%s])", item));

        boolean homeWasClicked = item.getItemId() == android.R.id.home;
        // Returns true to consume the home/up button here; every other item goes to the default
        // handling.
        return homeWasClicked || super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        logger.debug("onRefresh()");
        requestRefresh(false);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        logger.debug(String.format(Locale.ROOT, "onItemClick(adapterView=[%s], view=[%s], position=[%d], id=[%d])", adapterView, view, position, id));

        // A valid pick checks the row, informs the host and remembers the UUID. Any other click
        // clears the check marks of the wrapped list and forgets the selection, so nothing is
        // re-checked after the next reload.
        if (position > POSITION_WHEN_NOTHING_SELECTED && adapterView.getAdapter().getItem(position) != null) {
            listView.setItemChecked(position, true);

            CylinderDto item = (CylinderDto) adapterView.getAdapter().getItem(position);
            listener.onCylinderClicked(item);

            activeCylinderUuid = item.getUuid();
        } else {
            listView.getWrappedList().clearChoices();
            activeCylinderUuid = null;
        }
    }

    @Override
    public void performSearch(String query) {
        logger.verbose(String.format("performSearch(query=[%s])", query));
        cylinderRowSearchableAdapter.filter(query);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onEvent(final CylindersRefreshedSucceeded event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        refreshList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onEvent(final CylindersRefreshedFailed event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        // Only stops the spinner; the list keeps its previous contents.
        swipeLayout.setRefreshing(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    @SuppressWarnings("unused")
    public void onEvent(EditCylinderNameSucceeded event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        // The event is also posted when the rename fails, so the list reloads only when isSuccess
        // is true.
        if (event.isSuccess()) {
            refreshList();
        }
    }

    /**
     * Turns the spinner on; it is turned off later by refreshList or by the refresh-failed event.
     */
    private void requestRefresh(boolean refreshIfNeeded) {
        swipeLayout.setRefreshing(true);

        Intent intent = new Intent(getActivity(), CylindersIntentService.class);
        // The action and extra key are plain strings and must match what CylindersIntentService
        // reads.
        intent.setAction("CylindersIntentService.ACTION_REFRESH_LIST");
        intent.putExtra("CylindersIntentService.EXTRA_REFRESH_ONLY_IF_NEEDED", refreshIfNeeded);

        getActivity().startService(intent);
    }

    /**
     * Reads the repository on the calling thread, then filters, then sorts on a background thread.
     * Finally, back on the main thread, it swaps the adapter data, rebuilds the observer for the
     * new list and stops the spinner.
     */
    private void refreshList() {
        swipeLayout.setRefreshing(true);

        List<CylinderDto> cylindersInSystem = cylinderRepository.list();
        // The empty-list message is set only when the repository has no cylinders at all. An empty
        // result caused by a filter or search is handled by the observer.
        if (cylindersInSystem.isEmpty()) {
            emptyListText.setText(getString(R.string.cylinder_list_empty));
        }

        final List<CylinderDto> filteredCylinders = filterCylinders(activeFilterId, cylindersInSystem);

        // filteredCylinders is a new list built by filterCylinders, so sorting it in the
        // background touches nothing the adapter is showing. It reaches the adapter only in the
        // main-thread runnable.
        ThreadUtil.runOnNonMainThread(new Runnable() {
            @Override
            public void run() {
                // Sort off the main thread, then update the list on the main thread.
                Collections.sort(filteredCylinders, new CylinderListComparator());
                ThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        cylinderRowSearchableAdapter.replace(filteredCylinders);
                        setUpCylinderRowSearchableAdapterDataSetObserver(filteredCylinders);
                        swipeLayout.setRefreshing(false);
                    }
                });
            }
        });
    }

    /**
     * Always returns a new ArrayList, so the caller may sort it. For INSTALLED and IN_STOCK,
     * CollectionUtils.select appends only the elements that match the predicate. For example,
     * three cylinders of which one is installed give a one-element list.
     */
    private List<CylinderDto> filterCylinders(FilterId filterId, List<CylinderDto> inputCollection) {

        activeFilterId = filterId;

        List<CylinderDto> result = new ArrayList<>();

        switch (filterId) {
            case ALL:
                result.addAll(inputCollection);
                break;
            case INSTALLED:
                CollectionUtils.select(inputCollection, new IsInstalledPredicate(), result);
                break;
            case IN_STOCK:
                CollectionUtils.select(inputCollection, new IsInStock(), result);
                break;
        }

        return result;
    }

    /**
     * Finds the adapter index of the remembered UUID and converts it to a list position by adding
     * the header count. For example, with one header view, the cylinder at adapter index 2 is
     * checked at list position 3. The loop does not stop early, so the last matching index wins.
     * If the UUID is not found, nothing changes.
     */
    private void refreshActiveRow() {

        if (activeCylinderUuid != null) {
            int activatedItemPosition = -1;

            for (int i = 0; i < cylinderRowSearchableAdapter.getCount(); i++) {
                CylinderDto cylinder = cylinderRowSearchableAdapter.getItem(i);
                if (cylinder.getUuid().equals(activeCylinderUuid)) {
                    activatedItemPosition = i + listView.getHeaderViewsCount();
                }
            }

            if (activatedItemPosition != -1) {
                listView.setItemChecked(activatedItemPosition, true);
                listView.setSelection(activatedItemPosition);
            }
        }
    }

    /**
     * Logs the change as an analytics event such as "ALL->INSTALLED" before switching, then
     * reloads. A position with no matching constant throws from parseFromOrdinal.
     */
    void updateFilter(int position) {
        logger.debug(String.format(Locale.ROOT, "updateFilter(position=[%d])", position));

        if (activeFilterId != null) {
            BehaviourTracker.trackEvent(getActivity(), new UserActionEvent("cylinder_filter", activeFilterId + "->" + FilterId.parseFromOrdinal(position), 0L));
        }
        activeFilterId = FilterId.parseFromOrdinal(position);
        refreshList();
    }

    /**
     * The cast is the check that the host implements the listener; a ClassCastException is
     * rethrown with the host's class name in the message.
     */
    void assignListener(Context context) {
        try {
            listener = (OnCylinderClickedListener) context;
        } catch (ClassCastException e) {
            throw new ListenerNotImplementedException(e, context);
        }
    }

    static class ListenerNotImplementedException extends RuntimeException {

        private static final long serialVersionUID = -4231125001466486172L;

        ListenerNotImplementedException(ClassCastException e, Context context) {
            super(String.format("%s must implement %s", context.getClass().getCanonicalName(),
                    OnCylinderClickedListener.class.getName()), e);
        }
    }

    /**
     * Constants are looked up and saved by ordinal, so reordering them changes what saved state
     * and filter positions mean.
     */
    enum FilterId {
        ALL,
        INSTALLED,
        IN_STOCK;

        /**
         * Scans values() for a matching ordinal: 0 gives ALL, 2 gives IN_STOCK, and 3 or a
         * negative value throws EnumConstantNotPresentException.
         */
        public static FilterId parseFromOrdinal(int position) {
            for (FilterId id : FilterId.values()) {
                if (id.ordinal() == position) {
                    return id;
                }
            }
            throw new EnumConstantNotPresentException(FilterId.class,
                    String.format(Locale.ROOT, "No FilterId with ordinal %d", position));
        }
    }
}
