/*
 * While a job is pending, the desired intervals are checked; otherwise the programmed ones are,
 * for both emptiness and full-week tests.
 */
package com.assaabloy.stg.cliq.go.android.main.util

import com.assaabloy.stg.cliq.go.android.domain.ScheduleDto

fun ScheduleDto.hasNoTimeIntervals(): Boolean {
    return hasPendingJob() && isDesiredIntervalsEmpty || !hasPendingJob() && isProgrammedIntervalsEmpty
}

fun ScheduleDto.isFullWeek(): Boolean {
    return hasPendingJob() && isDesiredAlwaysActive || !hasPendingJob() && isProgrammedAlwaysActive
}
