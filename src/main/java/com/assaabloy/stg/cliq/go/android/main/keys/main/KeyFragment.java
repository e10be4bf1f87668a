/*
 * Shows the system's keys in a list that can be filtered, searched and refreshed by pulling down,
 * and reports a tapped key to the hosting activity. Lifecycle callbacks build the list with an
 * empty adapter, then onResume loads keys from the repository and asks KeysIntentService for a
 * refresh. Reloads go through refreshList, which filters on the calling thread, sorts on a
 * background thread and swaps the adapter's data on the main thread. Later reloads are triggered
 * by EventBus events and by key connect or disconnect callbacks, which are only received between
 * onResume and onPause. The chosen filter and the selected key's UUID survive recreation through
 * the saved-instance Bundle.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.main;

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
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepositoryFactory;
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository;
import app.key.CliqIdentity;
import com.assaabloy.stg.cliq.go.android.domain.KeyDto;
import com.assaabloy.stg.cliq.go.android.domain.predicates.IsBlocked;
import com.assaabloy.stg.cliq.go.android.domain.predicates.IsHandedOut;
import com.assaabloy.stg.cliq.go.android.domain.predicates.IsInStock;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.AvailableKeyService;
import com.assaabloy.stg.cliq.go.android.keyupdater.state.ConnectedDeviceRegister;
import com.assaabloy.stg.cliq.go.android.main.ActionBarSearchView;
import com.assaabloy.stg.cliq.go.android.main.analytics.BehaviourTracker;
import com.assaabloy.stg.cliq.go.android.main.analytics.messages.UserActionEvent;
import com.assaabloy.stg.cliq.go.android.main.comparator.KeyListComparator;
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyAuthorizationsSucceeded;
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyNameSucceeded;
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyValiditySucceeded;
import com.assaabloy.stg.cliq.go.android.main.keys.messages.KeysRefreshedFailed;
import com.assaabloy.stg.cliq.go.android.main.keys.messages.KeysRefreshedSucceeded;
import com.assaabloy.stg.cliq.go.android.main.keys.services.KeysIntentService;
import com.assaabloy.stg.cliq.go.android.main.predicates.IsHarmfulOrNotBlocked;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.collections4.CollectionUtils;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Acts as the pull-to-refresh listener, the list's click listener, the action-bar search handler
 * and a listener for keys connecting or disconnecting, so each of these sources feeds into the
 * same list reload.
 */
public class KeyFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener, ActionBarSearchView.SearchHandler, ConnectedDeviceRegister.KeyListener {

    public static final String TAG = "KeyFragment";

    /**
     * List position 0 holds the header view added in onViewCreated, so a click at this position or
     * below never selects a key.
     */
    private static final int POSITION_WHEN_NOTHING_SELECTED = 0;
    private static final String ACTIVE_FILTER_ID = "KeyFragmentACTIVE_FILTER_ID";
    private static final String ACTIVE_KEY_UUID = "KeyFragmentACTIVE_KEY_UUID";
    private final Logger logger = new Logger(this, TAG);
    /**
     * Starts as ALL. Both updateFilter and filterKeys assign it, and its ordinal is what gets
     * saved in the Bundle.
     */
    private FilterId activeFilterId = FilterId.ALL;
    private KeyRowSearchableAdapter keyRowSearchableAdapter;
    private StickyListHeadersListView listView;
    private TextView emptyListText;
    private KeyRowSearchableAdapterDataSetObserver observer;
    private View rootView;
    /**
     * UUID of the key last tapped, or null once the choice is cleared. It is saved and restored so
     * the checked row and the detail shown can come back after recreation.
     */
    private String activeKeyUuid;
    private ActionBarSearchView searchView;
    private final ConnectedDeviceRegister connectedDeviceRegister;
    private final Repository<KeyDto> keyRepository;
    private OnKeyClickedListener listener;
    private SwipeRefreshLayout swipeLayout;

    /**
     * The ordinals are stored in the Bundle and passed in by updateFilter, so reordering these
     * constants changes what a saved or passed number means.
     */
    enum FilterId {
        DEFAULT,
        ALL,
        HANDED_OUT,
        IN_STOCK,
        LOST;

        /**
         * Does a linear search by ordinal. For example 2 gives HANDED_OUT, while 5 or -1 throws
         * EnumConstantNotPresentException.
         */
        public static FilterId parseFromOrdinal(int position) {
            for (FilterId id : values()) {
                if (id.ordinal() == position) return id;
            }
            throw new EnumConstantNotPresentException(FilterId.class, String.format(Locale.ROOT, "No FilterId with ordinal %d", position));
        }
    }

    /**
     * Gets the connected-device register from the AvailableKeyService singleton and a repository
     * from the factory once, at construction time, so both fields are final and usable in every
     * later callback.
     */
    public KeyFragment() {
        AvailableKeyService availableKeyService = AvailableKeyService.getInstance();
        connectedDeviceRegister = availableKeyService.getConnectedDeviceRegister();
        keyRepository = KeyRepositoryFactory.create();
    }

    /**
     * Runs after onViewCreated, when the adapter still holds the empty list. It re-checks the
     * remembered row and hands the remembered key, looked up by UUID, straight to the listener so
     * the host can show it again.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        logger.debug(String.format("onActivityCreated(savedInstanceState=[%s])", savedInstanceState));
        if (null != savedInstanceState && null != activeKeyUuid) {
            refreshActiveRow();
            KeyDto key = keyRepository.get(activeKeyUuid);
            listener.onKeyClicked(key);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        logger.debug(String.format("onCreate(savedInstanceState=[%s])", savedInstanceState));
        super.onCreate(savedInstanceState);
        // Bundle.getInt returns 0 for a missing key, so a Bundle without a saved filter parses to
        // DEFAULT rather than ALL.
        if (null != savedInstanceState) {
            int position = savedInstanceState.getInt(ACTIVE_FILTER_ID);
            activeFilterId = FilterId.parseFromOrdinal(position);
            activeKeyUuid = savedInstanceState.getString(ACTIVE_KEY_UUID);
        }
        // Needed so onCreateOptionsMenu is called and the search view gets created.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        logger.debug(String.format("onCreateView(inflater=[%s], container=[%s], savedInstanceState=[%s])", inflater, container, savedInstanceState));

        // Inflates the layout without attaching it; the framework attaches the returned root to
        // the container.
        rootView = inflater.inflate(R.layout.fragment_key, container, false);
        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.container_key_header_swipe);
        initSwipeLayout(swipeLayout);
        listView = (StickyListHeadersListView) rootView.findViewById(android.R.id.list);
        listView.setAreHeadersSticky(false);
        listView.setOnItemClickListener(this);
        // Single choice lets setItemChecked in onItemClick and refreshActiveRow highlight exactly
        // one key row.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        View listFooter = inflater.inflate(R.layout.list_footer, container, false);
        listView.addFooterView(listFooter);

        emptyListText = (TextView) rootView.findViewById(R.id.fragment_key_empty_text);

        return rootView;
    }

    private void initSwipeLayout(SwipeRefreshLayout swipeLayout) {
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeResources(R.color.assa_abloy_blue_dark, R.color.window_background_light_grey,
                R.color.assa_abloy_blue, R.color.window_background_light_grey);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        logger.debug(String.format("onViewCreated(view=[%s], savedInstanceState=[%s])", view, savedInstanceState));

        // Adding this header shifts every adapter index by one list position, which is why
        // onItemClick treats position 0 as nothing selected and refreshActiveRow adds
        // getHeaderViewsCount.
        listView.addHeaderView(View.inflate(getActivity(), R.layout.fragment_key_header, null));
        listView.setFastScrollEnabled(true);

        // The adapter starts empty; the real keys arrive when onResume calls refreshList.
        List<KeyDto> keys = Collections.emptyList();
        keyRowSearchableAdapter = new KeyRowSearchableAdapter(getActivity(), keys, connectedDeviceRegister);

        listView.setAdapter(keyRowSearchableAdapter);
        setUpKeyRowSearchableAdapterDataSetObserver(keys);

        keyRowSearchableAdapter.notifyDataSetChanged();
    }

    /**
     * Unregisters the previous observer before creating a new one, so the adapter never notifies
     * two observers. The new observer is tied to the latest key list and the current search view,
     * and its refreshActiveRow hook delegates to the fragment's own method. The search view can
     * still be null here if the menu is not built yet; onPrepareOptionsMenu passes it in later.
     */
    private void setUpKeyRowSearchableAdapterDataSetObserver(List<KeyDto> keys) {
        if (null != observer) {
            keyRowSearchableAdapter.unregisterDataSetObserver(observer);
        }

        observer = new KeyRowSearchableAdapterDataSetObserver(searchView, keys, keyRowSearchableAdapter, rootView) {
            @Override
            protected void refreshActiveRow() {
                KeyFragment.this.refreshActiveRow();
            }
        };

        keyRowSearchableAdapter.registerDataSetObserver(observer);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        logger.debug(String.format("onCreateOptionsMenu(menu=[%s], inflater=[%s])", menu, inflater));
        inflater.inflate(R.menu.key_activity_actions, menu);
        // Keeps a reference to the search action view so searches reach performSearch and the
        // observer can be given the view.
        searchView = (ActionBarSearchView) menu.findItem(R.id.action_search).getActionView();
        searchView.setSearchHandler(this);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        logger.debug(String.format("onPrepareOptionsMenu(menu=[%s])", menu));
        // The observer exists only after onViewCreated, while the menu may be prepared
        // independently, so the search view is pushed in whenever both exist.
        if (null != observer) {
            observer.setSearchView(searchView);
        }
    }

    @Override
    public void onAttach(Context context) {
        logger.debug(String.format("onAttach(context=[%s])", context));
        super.onAttach(context);
        // Casts the context to OnKeyClickedListener, so attaching to a host that does not
        // implement it fails here with ListenerNotImplementedException.
        assignListener(context);
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onAttach(Activity activity) {
        logger.debug(String.format("onAttach(activity=[%s])", activity));
        super.onAttach(activity);
        // From API 23 on, onAttach(Context) is called as well and assigns the listener.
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
        // The EventBus subscription and the key listener registered under TAG are undone in
        // onPause, so events and device callbacks only arrive while the fragment is resumed.
        EventBusProvider.registerIfNotRegistered(this);
        connectedDeviceRegister.registerKeyListener(TAG, this);
        // Shows the repository's current keys right away, then asks the service for a refresh only
        // if one is needed. A pull-to-refresh passes false instead and always asks.
        refreshList();
        requestRefresh(true);

        BehaviourTracker.trackAppView(getActivity(), "keys");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        logger.verbose(String.format("onSaveInstanceState(outState=[%s])", outState));
        // Because activeFilterId starts as ALL, this check only matters if the field was set to
        // null; without the saved entry, onCreate's default of 0 would restore DEFAULT.
        if (null != activeFilterId) {
            outState.putInt(ACTIVE_FILTER_ID, activeFilterId.ordinal());
        }

        outState.putString(ACTIVE_KEY_UUID, activeKeyUuid);

        super.onSaveInstanceState(outState);
    }


    @Override
    public void onPause() {
        logger.debug("onPause()");
        connectedDeviceRegister.unregisterKeyListener(TAG);
        EventBusProvider.unregister(this);
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        logger.debug(String.format("onOptionsItemSelected(item=[%s])", item));
        // Returns true for the home item, consuming it without any further action here; every
        // other item is left to the superclass.
        return item.getItemId() == android.R.id.home || super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        logger.debug("onRefresh()");
        requestRefresh(false);
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        logger.debug(String.format(Locale.ROOT, "onItemClick(adapterView=[%s], view=[%s], position=[%d], id=[%d])", adapterView, view, position, id));

        // Reads the item through the view's own adapter, whose positions include the header row. A
        // position of 0 or below, or a null item, clears the checked state and forgets the active
        // key.
        if (position > POSITION_WHEN_NOTHING_SELECTED && adapterView.getAdapter().getItem(position) != null) {
            listView.setItemChecked(position, true);
            KeyDto item = (KeyDto) adapterView.getAdapter().getItem(position);
            listener.onKeyClicked(item);
            // The UUID is stored after the listener runs, so the listener sees the previous
            // activeKeyUuid if it reads this fragment's state.
            activeKeyUuid = item.getUuid();
        } else {
            listView.getWrappedList().clearChoices();
            activeKeyUuid = null;
        }
    }

    @Override
    public void performSearch(String query) {
        logger.verbose(String.format("performSearch(query=[%s])", query));
        // Filters only the adapter's current rows; the repository and activeFilterId stay as they
        // are.
        keyRowSearchableAdapter.filter(query);
    }

    @Override
    public void onKeyConnected(CliqIdentity keyId) {
        // Connect and disconnect callbacks come from the device register and may not be on the
        // main thread, while refreshList touches views, so the reload is posted to the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshList();
            }
        });
    }

    @Override
    public void onKeyDisconnected(CliqIdentity keyId) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                refreshList();
            }
        });
    }

    /**
     * MAIN thread mode makes EventBus call this on the UI thread, so the list can be rebuilt
     * directly.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(KeysRefreshedSucceeded event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        refreshList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(KeysRefreshedFailed event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        // A failed refresh leaves the list as it is and only stops the spinner that requestRefresh
        // started.
        swipeLayout.setRefreshing(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EditKeyNameSucceeded event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        if (event.isSuccess()) {
            refreshList();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EditKeyValiditySucceeded event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        // Unlike the name and authorization events, this one reloads without checking isSuccess.
        refreshList();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EditKeyAuthorizationsSucceeded event) {
        logger.debug(String.format("onEvent(event=[%s])", event));
        if (event.isSuccess()) {
            refreshList();
        }
    }

    /**
     * Starts the spinner, then sends KeysIntentService the refresh action with the
     * refresh-only-if-needed flag. The spinner is stopped later by refreshList, after a
     * KeysRefreshedSucceeded event, or by a KeysRefreshedFailed event.
     */
    private void requestRefresh(boolean refreshIfNeeded) {
        swipeLayout.setRefreshing(true);
        Intent intent = new Intent(getActivity(), KeysIntentService.class);
        intent.setAction("ACTION_REFRESH_LIST");
        intent.putExtra("EXTRA_REFRESH_ONLY_IF_NEEDED", refreshIfNeeded);
        getActivity().startService(intent);
    }

    /**
     * Reads every key from the repository and filters on the calling thread, sorts with
     * KeyListComparator on a background thread, then on the main thread replaces the adapter's
     * data, attaches a new observer for that list and stops the spinner.
     */
    private void refreshList() {
        swipeLayout.setRefreshing(true);

        final List<KeyDto> keysInSystem = keyRepository.list();
        // The empty-list message is set only when the repository has no keys at all; a filter that
        // matches nothing leaves the text as it was.
        if (keysInSystem.isEmpty()) {
            emptyListText.setText(getString(R.string.key_list_empty));
        }

        final List<KeyDto> filteredKeys = filterKeys(activeFilterId, keysInSystem);
        // filterKeys always returns a new ArrayList, so sorting it here never reorders the
        // repository's list.
        ThreadUtil.runOnNonMainThread(new Runnable() {
            @Override
            public void run() {
                Collections.sort(filteredKeys, new KeyListComparator());
                ThreadUtil.runOnMainThread(new Runnable() {
                    @Override
                    public void run() {
                        keyRowSearchableAdapter.replace(filteredKeys);
                        setUpKeyRowSearchableAdapterDataSetObserver(filteredKeys);
                        swipeLayout.setRefreshing(false);
                    }
                });
            }
        });
    }

    /**
     * Copies the matching keys into a new list using CollectionUtils.select. ALL and any unlisted
     * filter fall through to default and copy every key. DEFAULT keeps keys that
     * IsHarmfulOrNotBlocked accepts, and LOST keeps blocked keys. The method also records filterId
     * as the active filter.
     */
    private List<KeyDto> filterKeys(FilterId filterId, List<KeyDto> inputCollection) {
        activeFilterId = filterId;
        List<KeyDto> result = new ArrayList<>();
        switch (filterId) {
            case HANDED_OUT:
                CollectionUtils.select(inputCollection, new IsHandedOut(), result);
                break;
            case IN_STOCK:
                CollectionUtils.select(inputCollection, new IsInStock(), result);
                break;
            case LOST:
                CollectionUtils.select(inputCollection, new IsBlocked(), result);
                break;
            case DEFAULT:
                CollectionUtils.select(inputCollection, new IsHarmfulOrNotBlocked(), result);
                break;
            default:
                result.addAll(inputCollection);
                break;
        }
        return result;
    }

    /**
     * Finds the adapter index of the remembered key and turns it into a list position by adding
     * the header count. For example, with one header and the key at index 3, row 4 is checked and
     * scrolled to. If the same UUID occurred twice, the later match would win. Nothing changes if
     * the key is not in the current rows.
     */
    private void refreshActiveRow() {
        if (null != activeKeyUuid) {
            int activatedItemPosition = -1;

            for (int i = 0; i < keyRowSearchableAdapter.getCount(); i++) {
                final KeyDto k = keyRowSearchableAdapter.getItem(i);
                if (k.getUuid().equals(activeKeyUuid)) {
                    activatedItemPosition = i + listView.getHeaderViewsCount();
                }
            }
            if (activatedItemPosition != -1) {
                listView.setItemChecked(activatedItemPosition, true);
                listView.setSelection(activatedItemPosition);
            }
        }
    }

    void updateFilter(int position) {
        logger.debug(String.format(Locale.ROOT, "updateFilter(position=[%d])", position));
        if (null != activeFilterId) {
            // Logs the change as, for example, "ALL->LOST" when moving from ALL to position 4. An
            // unknown position throws here, before activeFilterId is changed.
            BehaviourTracker.trackEvent(getActivity(), new UserActionEvent("key_filter", activeFilterId + "->" + FilterId.parseFromOrdinal(position), 0L));
        }
        activeFilterId = FilterId.parseFromOrdinal(position);
        refreshList();
    }

    void assignListener(Context context) {
        try {
            listener = (OnKeyClickedListener) context;
        } catch (ClassCastException e) {
            // Wraps the cast failure so the message names the host class that lacks
            // OnKeyClickedListener, and keeps the original exception as the cause.
            throw new ListenerNotImplementedException(e, context);
        }
    }

    interface OnKeyClickedListener {
        void onKeyClicked(KeyDto key);
    }

    static class ListenerNotImplementedException extends RuntimeException {

        private static final long serialVersionUID = 4969823184019040783L;

        ListenerNotImplementedException(ClassCastException e, Context context) {
            super(String.format("%s must implement %s", context.getClass().getCanonicalName(),
                    OnKeyClickedListener.class.getName()), e);
        }
    }

    private void runOnUiThread(Runnable action) {
        // Uses the hosting activity, so it depends on the fragment still being attached when a
        // device callback arrives.
        getActivity().runOnUiThread(action);
    }

    /**
     * Static accessors that let tests inject the swipe layout, listener and adapter, and read the
     * list view, without going through the lifecycle. The private constructor prevents instances.
     */
    static final class CallFromTestsOnly {

        private CallFromTestsOnly() {
            // NOP
        }

        static void setSwipeLayout(KeyFragment keyFragment,
                                   SwipeRefreshLayout swipeLayout) {
            keyFragment.swipeLayout = swipeLayout;
        }

        static OnKeyClickedListener getListener(KeyFragment keyFragment) {
            return keyFragment.listener;
        }

        static void setListener(KeyFragment keyFragment,
                                OnKeyClickedListener listener) {
            keyFragment.listener = listener;
        }

        static void setKeyRowSearchableAdapter(KeyFragment keyFragment,
                                               KeyRowSearchableAdapter adapter) {
            keyFragment.keyRowSearchableAdapter = adapter;
        }

        static StickyListHeadersListView getListView(KeyFragment keyFragment) {
            return keyFragment.listView;
        }
    }
}
