package com.assaabloy.stg.cliq.go.android.main.search

import android.widget.Filter
import org.apache.commons.collections4.Predicate

class PredicateFilter<T>(
    private val adapter: AbstractFilterableAdapter<T>,
    private val predicate: Predicate<in T>
) : Filter() {

    /**
     * Runs on the Filter worker thread over a copy of the unfiltered items, and filterKey is
     * ignored.
     */
    override fun performFiltering(filterKey: CharSequence): FilterResults =
        adapter.getOriginalItems().let {
            val newFilteredList: Collection<T> = getNewFilteredList(it, predicate)

            getNewFilterResults(newFilteredList)
        }

    /**
     * Runs on the UI thread. values holds the Collection<T> built in performFiltering. A result of
     * a predicate that a newer filter or a reset has replaced is dropped.
     */
    @Suppress("UNCHECKED_CAST")
    override fun publishResults(constraint: CharSequence, results: FilterResults) {
        if (predicate === adapter.lastFilterPredicate) adapter.setFilteredItems(results.values as Collection<T>)
    }

    companion object {
        private fun <T> getNewFilteredList(
            unfilteredList: Iterable<T>,
            predicate: Predicate<in T>
        ): Collection<T> = unfilteredList.filterTo(ArrayList()) { predicate.evaluate(it) }

        private fun getNewFilterResults(newFilteredItems: Collection<*>): FilterResults =
            FilterResults().apply {
                this.values = newFilteredItems
                this.count = newFilteredItems.size
            }
    }
}
