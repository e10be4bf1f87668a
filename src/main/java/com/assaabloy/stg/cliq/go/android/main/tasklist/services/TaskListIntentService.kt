/*
 * Runs task list changes off the main thread: IntentService hands each intent to onHandleIntent on
 * one worker thread, one at a time. onHandleIntent picks one of three jobs by the intent's action:
 * refresh both repositories, unassign keys from cylinders, or assign a key to cylinders. The
 * assign and unassign paths write the cylinder updates first, then refresh each affected key and
 * read it again, so the posted events carry the refreshed object. Results leave only as event bus
 * posts. A DataProviderException thrown inside any handler's try block is logged and turned into a
 * failure event.
 */
package com.assaabloy.stg.cliq.go.android.main.tasklist.services

import android.app.IntentService
import android.content.Intent

import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.dataprovider.CylinderRepository
import com.assaabloy.stg.cliq.go.android.dataprovider.DataProviderException
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepository
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.EditCylinderAssignedKeyFailed
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.EditCylinderAssignedKeySuccess
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyTaskAssignmentSucceeded
import com.assaabloy.stg.cliq.go.android.main.tasklist.messages.RepositoriesUpdatedFailed
import com.assaabloy.stg.cliq.go.android.main.tasklist.messages.RepositoriesUpdatedSuccess

open class TaskListIntentService : IntentService("TaskListIntentService") {
    private val logger = Logger(this, TAG)
    private val keyRepository: Repository<KeyDto> = KeyRepository
    private val cylinderRepository: Repository<CylinderDto> = CylinderRepository

    /**
     * Sets the same key uuid on every listed cylinder; the cylinder list extra must be present or
     * the !! throws. Updates are written one cylinder at a time, so an exception partway leaves
     * the earlier cylinders already assigned.
     */
    private fun assignKeyToCylinder(intent: Intent) {
        val cylinderUuids = intent.getStringArrayListExtra(EXTRA_TASKLIST_ASSIGN_CYLINDER_UUIDS)!!
        val keyUuid = intent.getStringExtra(EXTRA_TASKLIST_ASSIGN_KEY_UUID)
        val keyDto = keyRepository.nullSafeGet(keyUuid)

        try {
            cylinderUuids.forEach{
                val cylinderDto = cylinderRepository.nullSafeGet(it)
                cylinderDto.assignedToKeyUuid = keyUuid
                cylinderRepository.update(cylinderDto)
            }

            // The key is refreshed and read again by uuid, so the event carries the reloaded
            // object rather than the keyDto fetched before the cylinder updates.
            keyRepository.refresh(keyDto.aaCode, keyDto.mksName, keyDto.gr, keyDto.uid)
            val key = keyRepository.get(keyDto.getUuid())

            EventBusProvider.post(EditCylinderAssignedKeySuccess())
            EventBusProvider.post(EditKeyTaskAssignmentSucceeded(key))
        } catch (e: DataProviderException) {
            logger.error(e.message, e)
            EventBusProvider.post(EditCylinderAssignedKeyFailed(e.errorCode))
        }
    }

    private fun unAssignKeyFromCylinders(intent: Intent) {
        val cylinderUuids = intent.getStringArrayListExtra(EXTRA_TASKLIST_UNASSIGN_CYLINDER_UUIDS)!!

        try {
            // A set, so a key held by several cylinders is refreshed once; for example, cylinders
            // A and B on key K plus C with no key give one refresh of K and one key event, and C
            // is not written.
            val keyUuids = HashSet<String>()

            cylinderUuids.forEach{
                val cylinderDto = cylinderRepository.nullSafeGet(it)
                val uuid = cylinderDto.assignedToKeyUuid
                if (uuid != null) {
                    keyUuids.add(uuid)
                    cylinderDto.assignedToKeyUuid = null
                    cylinderRepository.update(cylinderDto)
                }
            }

            keyUuids.forEach {
                val keyDto = keyRepository.nullSafeGet(it)
                keyRepository.refresh(keyDto.aaCode, keyDto.mksName, keyDto.gr, keyDto.uid)
                val key = keyRepository.get(keyDto.getUuid())
                EventBusProvider.post(EditKeyTaskAssignmentSucceeded(key))
            }

            // Posted even when none of the listed cylinders had a key.
            EventBusProvider.post(EditCylinderAssignedKeySuccess())
        } catch (e: DataProviderException) {
            logger.error(e.message, e)
            EventBusProvider.post(EditCylinderAssignedKeyFailed(e.errorCode))
        }
    }

    private fun updateRepos() {
        try {
            // Keys refresh before cylinders; if the key refresh throws, the cylinder refresh is
            // not attempted.
            keyRepository.refreshAll()
            cylinderRepository.refreshAll()

            EventBusProvider.post(RepositoriesUpdatedSuccess())
        } catch (e: DataProviderException) {
            logger.error(e.message, e)
            EventBusProvider.post(RepositoriesUpdatedFailed())
        }
    }

    override fun onHandleIntent(intent: Intent?) {
        // A null intent throws here; each action constant sits on the left of ==, so a null action
        // falls through to the warning branch.
        val action = intent!!.action

        if (ACTION_TASKLIST_UPDATE_REPOS == action) {
            updateRepos()
        } else if (ACTION_TASKLIST_UNASSIGN_KEY == intent.action) {
            unAssignKeyFromCylinders(intent)
        } else if (ACTION_TASKLIST_ASSIGN_KEY == intent.action) {
            assignKeyToCylinder(intent)
        } else {
            logger.warning(String.format("Unknown action: %s. Ignoring...", action))
        }
    }

    companion object {
        const val TAG = "TaskListIntentService"
        const val ACTION_TASKLIST_UPDATE_REPOS = "TaskListIntentService.ACTION_TASKLIST_UPDATE_REPOS"
        const val ACTION_TASKLIST_ASSIGN_KEY = "TaskListIntentService.ACTION_TASKLIST_ASSIGN_KEY"
        const val ACTION_TASKLIST_UNASSIGN_KEY = "TaskListIntentService.ACTION_TASKLIST_UNASSIGN_KEY"
        const val EXTRA_TASKLIST_ASSIGN_KEY_UUID = "TaskListIntentService.EXTRA_TASKLIST_ASSIGN_KEY_UUID"
        const val EXTRA_TASKLIST_ASSIGN_CYLINDER_UUIDS = "TaskListIntentService.EXTRA_TASKLIST_ASSIGN_CYLINDER_UUIDS"
        const val EXTRA_TASKLIST_UNASSIGN_CYLINDER_UUIDS = "TaskListIntentService.EXTRA_TASKLIST_UNASSIGN_CYLINDER_UUIDS"
    }
}
