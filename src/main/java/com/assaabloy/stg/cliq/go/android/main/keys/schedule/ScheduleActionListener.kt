/*
 * Callbacks for adding, editing and removing schedule time intervals, passed from list rows up to
 * a host.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.schedule

import com.assaabloy.stg.cliq.go.android.domain.schedule.TimeInterval

interface ScheduleActionListener {
    fun onAddTimeInterval()
    fun onEditTimeInterval(timeInterval: TimeInterval)
    fun onRemoveTimeInterval(timeInterval: TimeInterval)
}
