/*
 * Converts access log entries into adapter items, one per entry in iteration order, and returns a
 * new list that is empty when no entries are given.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.accesslogs

import com.assaabloy.stg.cliq.go.android.domain.AccessLogEntryDto

object AccessLogAdapterItemUtil {
    @JvmStatic
    fun convertToAdapterItems(entries: Iterable<AccessLogEntryDto>): List<AccessLogAdapterItem> {
        val list = ArrayList<AccessLogAdapterItem>()
        for (dto in entries) {
            list.add(AccessLogAdapterItem(dto))
        }
        return list
    }
}
