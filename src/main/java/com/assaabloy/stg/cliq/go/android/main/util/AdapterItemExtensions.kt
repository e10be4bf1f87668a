/*
 * Helpers that shape adapter lists: prepend an information row, or split items into sections
 * ordered by predicates, each section led by a header.
 */
package com.assaabloy.stg.cliq.go.android.main.util

import com.assaabloy.stg.cliq.go.android.main.adapterItems.HeaderAdapterItem
import com.assaabloy.stg.cliq.go.android.main.adapterItems.InformationAdapterItem

fun List<AdapterItem>.addInformationAdapterItem(informationId: Int): List<AdapterItem> {
    val list: MutableList<AdapterItem> = toMutableList()
    // Works on a copy, so the receiver list is unchanged.
    list.add(0, InformationAdapterItem(informationId))
    return list.toList()
}

fun List<AdapterItem>.addInformationAdapterItemIfListNotEmpty(informationId: Int): List<AdapterItem> {
    if (!isNullOrEmpty()) {
        return addInformationAdapterItem(informationId)
    }

    return this
}

fun <T : Any> List<T>.groupWithAdapterItemPredicate(
        map: (T) -> AdapterItem,
        vararg adapterItemPredicates: AdapterItemPredicate<T>): List<AdapterItem> {
    if (!isNullOrEmpty()) {
        // Items matching no predicate are grouped under -1 and left out of the result.
        val groups = mutableMapOf<Int, MutableList<T>>()

        // Each item goes to the first predicate it matches; for example, predicates "even" then
        // "over 2" on [1,2,3,4] give header, 2, 4, header, 3, and 1 is dropped.
        forEach { item ->
            var title = -1
            for (adapterItemPredicate in adapterItemPredicates) {
                if (adapterItemPredicate.predicate.invoke(item)) {
                    title = adapterItemPredicate.title
                    break
                }
            }

            groups.getOrPut(title, { mutableListOf() }).add(item)
        }

        val combinedList = mutableListOf<AdapterItem>()

        // Sections follow predicate order; two predicates with the same title share one group,
        // which is emitted under each of them.
        adapterItemPredicates.forEach { adapterItemPredicate ->
            val items = groups[adapterItemPredicate.title]

            if (!items.isNullOrEmpty()) {
                combinedList.add(HeaderAdapterItem(adapterItemPredicate.title))

                combinedList.addAll(groups.getValue(adapterItemPredicate.title).map { map.invoke(it) })
            }
        }

        return combinedList
    } else {
        return emptyList()
    }
}
