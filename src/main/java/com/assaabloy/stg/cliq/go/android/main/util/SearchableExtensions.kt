/*
 * Filters Searchable items by a query against each item's searchableContent. The exact filter does
 * a case-insensitive substring match. The similar filter uses an ApproximateMatcher per content
 * value.
 */
package com.assaabloy.stg.cliq.go.android.main.util

import com.assaabloy.stg.cliq.go.android.domain.Searchable
import com.assaabloy.stg.cliq.go.android.main.search.ApproximateMatcher

fun <T> Iterable<T>.filterOnSearchQuery(searchQuery: String): List<T> where T : Searchable {
    val query = searchQuery.lowercase()
    return this.filter {
        it.searchableContent.any { value: String ->
            value.lowercase().contains(query)
        } || searchQuery.isEmpty()
    }
}

fun <T> Iterable<T>.filterOnSimilarSearchQuery(searchQuery: String): List<T> where T : Searchable {
    // Queries of two characters or fewer return an empty list instead of running approximate
    // matching.
    return when {
        searchQuery.length > 2 -> {
            this.filter {
                it.searchableContent.map { content ->
                    ApproximateMatcher(content)
                }.any { matcher ->
                    matcher.findMatch(searchQuery)
                }
            }
        }
        else -> {
            emptyList()
        }
    }
}
