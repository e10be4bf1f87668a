/*
 * Default content check: true only for equal items of the identical runtime class.
 */
package com.assaabloy.stg.cliq.go.android.main.util

interface AdapterItem {
    fun isContentTheSame(item: AdapterItem): Boolean {
        return (item::class.java == this::class.java) && (this == item)
    }
}
