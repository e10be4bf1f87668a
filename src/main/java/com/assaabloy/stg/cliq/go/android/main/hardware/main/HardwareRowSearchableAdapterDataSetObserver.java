/*
 * Watches a hardware adapter and, after each change or invalidation, shows the empty view when the
 * adapter has no rows, decides whether to show search suggestions, then lets the subclass refresh
 * its active row. Suggestions are built from a copy of the full hardware list taken at
 * construction, so later changes to the caller's list are not seen. All views are looked up under
 * the root view given to the constructor.
 */
package com.assaabloy.stg.cliq.go.android.main.hardware.main;

import android.database.DataSetObserver;
import android.view.View;
import android.widget.Adapter;

import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.domain.HardwareEntity;
import com.assaabloy.stg.cliq.go.android.domain.Searchable;
import com.assaabloy.stg.cliq.go.android.main.ActionBarSearchView;
import com.assaabloy.stg.cliq.go.android.main.search.Finder;

import java.util.ArrayList;
import java.util.List;

public abstract class HardwareRowSearchableAdapterDataSetObserver<T extends HardwareEntity> extends DataSetObserver {
    private final List<T> hardwares;
    private ActionBarSearchView searchView;
    private final HardwareRowSearchableAdapter<T> hardwareRowSearchableAdapter;
    private final View rootView;

    protected abstract void refreshActiveRow();

    public HardwareRowSearchableAdapterDataSetObserver(ActionBarSearchView searchView, List<T> hardwares, HardwareRowSearchableAdapter<T> hardwareRowSearchableAdapter, View rootView) {
        this.searchView = searchView;
        // A null list is treated as empty, which turns suggestions off.
        this.hardwares = hardwares == null ? new ArrayList<T>() : new ArrayList<>(hardwares);
        this.hardwareRowSearchableAdapter = hardwareRowSearchableAdapter;
        this.rootView = rootView;
    }

    @Override
    public void onChanged() {
        super.onChanged();
        // The root view must contain a view with android.R.id.empty, or this call fails.
        refreshEmptyView(hardwareRowSearchableAdapter, findViewById(android.R.id.empty));
        createSuggestion(this.searchView, hardwareRowSearchableAdapter, hardwares);
        refreshActiveRow();
    }

    @Override
    public void onInvalidated() {
        super.onInvalidated();
        refreshEmptyView(hardwareRowSearchableAdapter, findViewById(android.R.id.empty));

        createSuggestion(this.searchView, hardwareRowSearchableAdapter, hardwares);
        refreshActiveRow();
    }

    private void createSuggestion(ActionBarSearchView searchView, Adapter adapter, Iterable<? extends Searchable> searchable) {
        // Suggestions are tried only when the filtered adapter is empty, the full list is not, and
        // the query is non-empty; in every other case the group is hidden.
        if (isEmptySearchResult(adapter) && isListNotEmpty() && !searchView.getQuery().toString().isEmpty()) {
            // The first item with any similar strings fills and shows the suggestions and stops
            // the loop; each item before it calls setUpEmptySearchAndFilterResult, so that can run
            // many times.
            for (Searchable s : searchable) {
                List<String> similarList = new Finder(s.getSearchableContent()).findSimilar(searchView.getQuery().toString());
                if (similarList.isEmpty()) {
                    setUpEmptySearchAndFilterResult();
                } else {
                    setUpSuggestion(similarList);
                    showSuggestion();
                    return;
                }
            }
            // Reached when no item gave a similar string, so the group is hidden after the
            // empty-result setup.
            hideSuggestion();
        } else {
            hideSuggestion();
        }
    }

    protected abstract void setUpSuggestion(List<String> similarList);

    protected abstract void setUpEmptySearchAndFilterResult();

    private boolean isListNotEmpty() {
        return !hardwares.isEmpty();
    }

    private void refreshEmptyView(Adapter adapter, View viewToShowWhenEmpty) {
        // VISIBLE for zero rows, GONE otherwise.
        int visible = adapter.getCount() == 0 ? View.VISIBLE : View.GONE;
        viewToShowWhenEmpty.setVisibility(visible);
    }

    /**
     * Checks if the result is empty
     * @return true if the adapter has no items.
     */
    private boolean isEmptySearchResult(Adapter adapter) {
        return adapter.getCount() == 0;
    }

    /**
     * Shows the suggestion group
     */
    private void showSuggestion() {
        View view = findViewById(R.id.fragment_empty_suggestion_group);
        view.setVisibility(View.VISIBLE);
    }

    private void hideSuggestion() {
        View view = findViewById(R.id.fragment_empty_suggestion_group);
        view.setVisibility(View.GONE);
    }

    /**
     * The new view is used from the next change callback on, since createSuggestion reads this
     * field on each call.
     */
    public void setSearchView(ActionBarSearchView searchView) {
        this.searchView = searchView;
    }

    protected void setAndSubmitSearchViewQuery(CharSequence text) {
        // Passing true also submits the query, not only sets its text.
        searchView.setQuery(text, true);
    }

    protected View findViewById(int id) {
        return rootView.findViewById(id);
    }
}
