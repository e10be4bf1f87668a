/*
 * Decides whether a key's update should start without user action.
 */
package com.assaabloy.stg.cliq.go.android.main.util

import com.assaabloy.stg.cliq.go.android.domain.KeyDto

fun KeyDto.shouldAutoTriggerUpdate(): Boolean {
    // True if the key has a pending job or any started task.
    return hasPendingJob() || hasStartedTasks()
}
