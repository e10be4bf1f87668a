/*
 * Default bounds for the audit-trail date range: the start is a month back at midnight and the end
 * is today at 23:59.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.accesslogs

import com.assaabloy.stg.cliq.go.android.main.util.SystemTimeUtil
import java.util.Calendar

internal fun getDefaultEndDate(): Calendar {
    return SystemTimeUtil.calendar.apply {
        set(Calendar.HOUR_OF_DAY, 23)
        set(Calendar.MINUTE, 59)
    }
}

internal fun getDefaultStartDate(): Calendar {
    return SystemTimeUtil.calendar.apply {
        // The month is subtracted before the time is cleared, so 15 March 14:30 becomes 15
        // February 00:00; seconds and milliseconds are left as they are.
        add(Calendar.MONTH, -1)
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
    }
}
