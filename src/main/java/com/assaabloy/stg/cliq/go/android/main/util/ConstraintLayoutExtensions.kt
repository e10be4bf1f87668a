/*
 * Removes the click listener from each layout by setting it to null.
 */
package com.assaabloy.stg.cliq.go.android.main.util

import androidx.constraintlayout.widget.ConstraintLayout

fun <T : ConstraintLayout> Iterable<T>.setEmptyOnClickListener() {
  this.forEach { it.setOnClickListener(null) }
}
