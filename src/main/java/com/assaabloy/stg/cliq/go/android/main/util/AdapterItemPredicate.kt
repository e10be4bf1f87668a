/*
 * Pairs a section title id with the test that admits items.
 */
package com.assaabloy.stg.cliq.go.android.main.util

data class AdapterItemPredicate<T>(val title: Int, val predicate: (T) -> Boolean)
