/*
 * Wraps one access log entry for list adapters; its content matches only another access log item
 * whose entry compares equal.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.accesslogs

import com.assaabloy.stg.cliq.go.android.domain.AccessLogEntryDto
import com.assaabloy.stg.cliq.go.android.main.util.AdapterItem

data class AccessLogAdapterItem(val accessLogEntry: AccessLogEntryDto) : AdapterItem {
    override fun isContentTheSame(item: AdapterItem): Boolean {
        return item is AccessLogAdapterItem && accessLogEntry == item.accessLogEntry
    }
}
