/*
 * Backs a list widget with an in-memory list that can be filtered by a predicate and sorted.
 * filteredItems is what getCount and getItem show. originalItems is a snapshot of the full list,
 * copied from filteredItems the first time getOriginalItems runs. PredicateFilter calls
 * getOriginalItems in its background pass and publishes the matches through setFilteredItems. The
 * last predicate and comparator are kept, so replace can filter new data again and reSort can
 * reorder both lists.
 */
package com.assaabloy.stg.cliq.go.android.main.search

import android.content.Context
import android.content.res.Resources
import android.view.LayoutInflater
import android.widget.BaseAdapter
import androidx.annotation.ColorRes
import androidx.annotation.PluralsRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import org.apache.commons.collections4.Predicate
import org.apache.commons.collections4.IterableUtils
import org.apache.commons.collections4.functors.TruePredicate
import java.util.Collections
import java.util.concurrent.atomic.AtomicBoolean

abstract class AbstractFilterableAdapter<T>(
    private val context: Context,
    items: List<T>?
) : BaseAdapter() {

    private val itemLock = Object()
    private val originalItemsInitialized = AtomicBoolean(false)
    /**
     * Throws if items is null. Until the snapshot is taken, this list holds every item.
     */
    private val filteredItems: MutableList<T> = ArrayList(items!!)
    /**
     * Stays empty until getOriginalItems copies filteredItems into it; replace clears it again.
     */
    private val originalItems: MutableList<T> = ArrayList()
    /**
     * A TruePredicate here means no filter is active. PredicateFilter compares against this value
     * by identity to drop results from a predicate that has been replaced.
     */
    internal var lastFilterPredicate: Predicate<in T> = EMPTY_PREDICATE
        private set
    private var lastSortComparator: Comparator<in T>? = null

    private val resources: Resources
        get() = context.resources

    val layoutInflater: LayoutInflater =
        context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

    private val isOriginalItemsInitialized: Boolean
        get() = originalItemsInitialized.get()

    private fun startFiltering(filterPredicate: Predicate<in T>) =
        PredicateFilter(this, filterPredicate).filter("")

    private fun filterAgainAfterDataSetChanged() {
        // With no active filter, the new list is shown as it is; otherwise the stored predicate
        // runs again over it.
        if (isEmpty(lastFilterPredicate)) {
            notifyDataSetChanged()
        } else {
            startFiltering(lastFilterPredicate)
        }
    }

    fun filter(filterPredicate: Predicate<in T>) {
        lastFilterPredicate = filterPredicate

        startFiltering(filterPredicate)
    }

    protected fun getColor(@ColorRes resourceId: Int): Int = ContextCompat.getColor(context, resourceId)

    override fun getCount(): Int = filteredItems.size

    override fun getItem(position: Int): T? = filteredItems[position]

    /**
     * Ids are positions, so an item's id changes when filtering or sorting moves it.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    fun getOriginalItems(): MutableList<T> =
        synchronized(itemLock) {
            // The first call copies filteredItems while it still holds the full list, so every
            // later filter works on the whole data rather than on a previous result. A copy is
            // returned so the caller works on its own list outside the lock.
            if (!isOriginalItemsInitialized) {
                this.originalItems += this.filteredItems
                this.originalItemsInitialized.set(true)
            }

            ArrayList(this.originalItems)
        }

    protected fun getQuantityString(
        @PluralsRes resourceId: Int,
        quantity: Int, vararg formatArgs: Any
    ): String = resources.getQuantityString(resourceId, quantity, *formatArgs)

    protected fun getString(@StringRes resourceId: Int): String =
        context.getString(resourceId)

    fun matchesAnyItem(predicate: Predicate<in T>): Boolean =
        IterableUtils.matchesAny(
            if (isOriginalItemsInitialized) {
                this.originalItems
            } else {
                this.filteredItems
            }, predicate
        )

    fun reSort() {
        val sortComparator = lastSortComparator ?: error("Trying to re-sort before sorting.")

        synchronized(itemLock) {
            // Both lists are sorted, so a later resetFilter restores the items in sorted order.
            if (isOriginalItemsInitialized) {
                Collections.sort(this.originalItems, sortComparator)
                Collections.sort(this.filteredItems, sortComparator)
            } else {
                Collections.sort(this.filteredItems, sortComparator)
            }
        }

        notifyDataSetChanged()
    }

    fun replace(collection: Collection<T>) {
        synchronized(itemLock) {
            // Dropping the snapshot makes the next getOriginalItems copy the new collection.
            originalItems.clear()
            originalItemsInitialized.set(false)
            filteredItems.clear()
            filteredItems.addAll(collection)
        }

        filterAgainAfterDataSetChanged()
    }

    @Suppress("UNCHECKED_CAST")
    fun resetFilter() {
        lastFilterPredicate = EMPTY_PREDICATE

        synchronized(itemLock) {
            // Without a snapshot, filteredItems has not been narrowed by a filter pass. This
            // return also skips notifyDataSetChanged.
            if (!isOriginalItemsInitialized || originalItems.isEmpty()) {
                return
            }

            filteredItems.clear()
            filteredItems.addAll(originalItems as Collection<T>)
        }

        notifyDataSetChanged()
    }

    fun setFilteredItems(filteredItems: Collection<T>) {
        synchronized(itemLock) {
            this.filteredItems.clear()
            this.filteredItems.addAll(filteredItems)
        }

        // An empty result invalidates the data set instead of reporting a change.
        if (filteredItems.isEmpty()) {
            notifyDataSetInvalidated()

            return
        }

        notifyDataSetChanged()
    }

    open fun sort(comparator: Comparator<T>) {
        this.lastSortComparator = comparator

        reSort()
    }

    companion object {
        private val EMPTY_PREDICATE: Predicate<Any?> = TruePredicate.truePredicate()

        /**
         * Only a TruePredicate counts as no filter.
         */
        private fun <T> isEmpty(predicate: Predicate<T>): Boolean = predicate is TruePredicate<*>
    }
}
