/*
 * Accepts an access log item when its date lies between start and end, with both bounds included.
 * An undated item passes. A null item or a missing bound rejects.
 */
package com.assaabloy.stg.cliq.go.android.main.predicates

import com.assaabloy.stg.cliq.go.android.main.cylinders.accesslogs.AccessLogAdapterItem
import com.assaabloy.stg.cliq.go.android.main.util.DateTimeUtil
import com.assaabloy.stg.cliq.go.android.main.util.SystemTimeUtil
import org.apache.commons.collections4.Predicate
import java.util.Calendar

class BetweenDatesPredicate(private val start: Calendar?, private val end: Calendar?)
    : Predicate<AccessLogAdapterItem> {

    override fun evaluate(entry: AccessLogAdapterItem?): Boolean {
        if (entry == null || start == null || end == null) return false

        val date = entry.accessLogEntry.date
        if (date == null) {
            return true
        } else {
            return SystemTimeUtil.calendar.apply {
                time = DateTimeUtil.convert(date)
            }.let { dateCal ->
                when {
                    // A date equal to start or to end passes. Only a date strictly before start or
                    // strictly after end fails.
                    dateCal.before(start) -> false
                    end.before(dateCal) -> false
                    else -> true
                }
            }
        }
    }
}
