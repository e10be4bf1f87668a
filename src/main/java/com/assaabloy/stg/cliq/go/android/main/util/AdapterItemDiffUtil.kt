/*
 * DiffUtil callback that treats same-class items as the same item and defers content checks to
 * isContentTheSame.
 */
package com.assaabloy.stg.cliq.go.android.main.util

import androidx.recyclerview.widget.DiffUtil

class AdapterItemDiffUtil<T : AdapterItem> : DiffUtil.ItemCallback<T>() {

    override fun areContentsTheSame(oldItem: T, newItem: T): Boolean {
        return oldItem.isContentTheSame(newItem)
    }

    override fun areItemsTheSame(oldItem: T, newItem: T): Boolean {
        return oldItem::class == newItem::class
    }
}
