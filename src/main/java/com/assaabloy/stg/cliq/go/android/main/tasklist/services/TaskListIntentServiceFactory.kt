/*
 * Builds explicit intents for TaskListIntentService from the application context, setting the
 * action and the extras its handlers read, so the keys in the service's companion object must
 * match these.
 */
package com.assaabloy.stg.cliq.go.android.main.tasklist.services

import android.content.Intent

import app.platform.CollectionUtils
import com.assaabloy.stg.cliq.android.common.util.ContextProvider

object TaskListIntentServiceFactory {

    fun createActionTaskListUpdateReposIntent(): Intent {
        val intent = Intent(ContextProvider.getApplicationContext(), TaskListIntentService::class.java)
        intent.action = TaskListIntentService.ACTION_TASKLIST_UPDATE_REPOS
        return intent
    }

    fun createActionTaskListAssignKeyIntent(selectedKeyUUid: String, selectedCylinderUuid: List<String>): Intent {
        val intent = Intent(ContextProvider.getApplicationContext(), TaskListIntentService::class.java)
        intent.action = TaskListIntentService.ACTION_TASKLIST_ASSIGN_KEY
        intent.putExtra(TaskListIntentService.EXTRA_TASKLIST_ASSIGN_KEY_UUID, selectedKeyUUid)
        // The cylinder uuids go in as a string ArrayList, the type the service reads back with
        // getStringArrayListExtra.
        intent.putStringArrayListExtra(TaskListIntentService.EXTRA_TASKLIST_ASSIGN_CYLINDER_UUIDS, CollectionUtils.asArrayList(selectedCylinderUuid))
        return intent
    }

    // Builds the intent that unassigns keys from the given cylinders.
    fun createActionTaskListUpdateReposIntent(list: List<String>): Intent {
        val intent = Intent(ContextProvider.getApplicationContext(), TaskListIntentService::class.java)
        intent.action = TaskListIntentService.ACTION_TASKLIST_UNASSIGN_KEY
        // The service reads this extra with !!, so this method always sets it, even for an empty
        // list.
        intent.putStringArrayListExtra(TaskListIntentService.EXTRA_TASKLIST_UNASSIGN_CYLINDER_UUIDS, CollectionUtils.asArrayList(list))
        return intent
    }
}
