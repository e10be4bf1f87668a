/*
 * Applies cylinder edits and list refreshes requested through intents, then reports each outcome
 * as an event on the event bus. onHandleIntent dispatches on the intent action to a handler. Most
 * handlers load the cylinder from the repository by the UUID extra, change its state, name or
 * access-log flag, and pass it to a save helper. Each save helper writes the cylinder through
 * saveEditedCylinder inside a try block. It posts a matching success event, or on
 * DataProviderException logs it and posts a failure event carrying the error code. Access-log
 * requests and cancellations may also refresh a key and post an updated key event.
 */
package com.assaabloy.stg.cliq.go.android.main.cylinders.services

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
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.CylinderAccessLogRequestCancelFailed
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.CylinderAccessLogRequestCancelSucceeded
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.CylinderAccessLogRequestFailed
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.CylinderAccessLogRequestSucceeded
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.CylindersRefreshedFailed
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.CylindersRefreshedSucceeded
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.EditCylinderInStockFailed
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.EditCylinderInStockSucceeded
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.EditCylinderInstalledFailed
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.EditCylinderInstalledSucceeded
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.EditCylinderNameFailed
import com.assaabloy.stg.cliq.go.android.main.cylinders.messages.EditCylinderNameSucceeded
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyTaskAssignmentSucceeded

/**
 * As an IntentService, each onHandleIntent call runs on one worker thread, and intents are handled
 * one at a time in arrival order.
 */
class CylindersIntentService : IntentService("CylindersIntentService") {

    companion object {

        const val TAG = "CylindersIntentService"
        /**
         * Action strings and extra keys are shared with CylindersIntentServiceFactory; senders
         * must use these exact constants for an intent to be routed and read.
         */
        const val ACTION_EDIT_CYLINDER_NAME = "CylindersIntentService.ACTION_EDIT_CYLINDER_NAME"
        const val ACTION_INSTALL = "CylindersIntentService.ACTION_INSTALL"
        const val ACTION_PUT_IN_STOCK = "CylindersIntentService.ACTION_PUT_IN_STOCK"
        const val ACTION_REFRESH_LIST = "CylindersIntentService.ACTION_REFRESH_LIST"
        const val ACTION_REQUEST_ACCESS_LOG = "CylindersIntentService.ACTION_REQUEST_AUDIT_TRAILS"
        const val ACTION_CANCEL_REQUEST_ACCESS_LOG =
                "CylindersIntentService.ACTION_CANCEL_REQUEST_AUDIT_TRAILS"

        const val EXTRA_CYLINDER_NAME = "CylindersIntentService.EXTRA_CYLINDER_NAME"
        const val EXTRA_CYLINDER_UUID = "CylindersIntentService.ARGS_TASKLIST_CYLINDER_UUID"
        const val EXTRA_KEY_UUID = "CylindersIntentService.EXTRA_KEY_UUID"
        /**
         * Boolean extra that defaults to false when absent, so a refresh intent without it forces
         * a full refresh.
         */
        const val EXTRA_REFRESH_ONLY_IF_NEEDED =
                "CylindersIntentService.EXTRA_REFRESH_ONLY_IF_NEEDED"
    }

    private val logger = Logger(this, TAG)

    /**
     * Both repositories are shared singleton objects, so edits written here are visible to other
     * code using them.
     */
    private val cylinderRepository: Repository<CylinderDto> = CylinderRepository
    private val keyRepository: Repository<KeyDto> = KeyRepository


    /**
     * A null intent yields a null action and falls into the else branch, where it is only logged.
     */
    override fun onHandleIntent(intent: Intent?) {
        when (intent?.action) {
            ACTION_INSTALL -> install(intent)
            ACTION_EDIT_CYLINDER_NAME -> editCylinderName(intent)
            ACTION_REFRESH_LIST -> refreshList(intent)
            ACTION_REQUEST_ACCESS_LOG -> requestAccessLog(intent)
            ACTION_CANCEL_REQUEST_ACCESS_LOG -> cancelRequestAccessLog(intent)
            ACTION_PUT_IN_STOCK -> putInStock(intent)
            else -> {
                logger.error(String.format("Unknown intent action: %s", intent?.action ?: "null"))
            }
        }
    }

    /**
     * Marks the cylinder INSTALLED and sets its name from EXTRA_CYLINDER_NAME; the name extra is
     * required, and a missing one throws at the !! before anything is saved.
     */
    private fun install(intent: Intent?) {
        val cylToEdit: CylinderDto = cylinderRepository
                .nullSafeGet(intent!!.getStringExtra(EXTRA_CYLINDER_UUID))
        cylToEdit.state = "INSTALLED"
        cylToEdit.name = intent.getStringExtra(EXTRA_CYLINDER_NAME)!!
        saveInstalledCylinder(cylToEdit)
    }

    private fun editCylinderName(intent: Intent?) {
        val cylToEdit: CylinderDto = cylinderRepository
                .nullSafeGet(intent!!.getStringExtra(EXTRA_CYLINDER_UUID))
        cylToEdit.name = intent.getStringExtra(EXTRA_CYLINDER_NAME)!!
        saveCylinderName(cylToEdit)
    }

    /**
     * Moves the cylinder to IN_STOCK and clears its name through clearName before saving; no name
     * extra is read.
     */
    private fun putInStock(intent: Intent?) {
        val editedCylinder: CylinderDto = cylinderRepository
                .nullSafeGet(intent!!.getStringExtra(EXTRA_CYLINDER_UUID))
        editedCylinder.state = "IN_STOCK"
        editedCylinder.clearName()
        saveInStockCylinder(editedCylinder)
    }

    private fun refreshList(intent: Intent?) {
        try {
            // With the extra true, refreshAllIfNeeded is called; with it false or missing,
            // refreshAll is called.
            if (intent!!.getBooleanExtra(EXTRA_REFRESH_ONLY_IF_NEEDED, false)) {
                cylinderRepository.refreshAllIfNeeded()
            } else {
                cylinderRepository.refreshAll()
            }
            // Reached only if the chosen refresh returned without a DataProviderException.
            EventBusProvider.post(CylindersRefreshedSucceeded())
        } catch (e: DataProviderException) {
            logger.error(e.message, e)
            EventBusProvider.post(CylindersRefreshedFailed(e.errorCode))
        }
    }

    /**
     * Sets the access-log request flag. When a key UUID extra is present, the key is looked up and
     * its UUID is stored as the cylinder's assigned key before saving. Otherwise the cylinder is
     * saved without touching its assignment.
     */
    private fun requestAccessLog(intent: Intent?) {
        val cylToEdit: CylinderDto = cylinderRepository.nullSafeGet(
                intent!!.getStringExtra(EXTRA_CYLINDER_UUID))
        cylToEdit.isAccessLogRequested = true

        if (intent.hasExtra(EXTRA_KEY_UUID)) {
            val keyToAssign: KeyDto = keyRepository.nullSafeGet(
                    intent.getStringExtra(EXTRA_KEY_UUID))
            cylToEdit.assignedToKeyUuid = keyToAssign.uuid

            saveAuditTrailRequestStatusWithAssignment(cylToEdit, keyToAssign)
        } else {
            saveAuditTrailRequestStatus(cylToEdit)
        }
    }

    /**
     * Clears the access-log request flag and leaves assignedToKeyUuid as it was, which the cancel
     * save helper reads to find the key to refresh.
     */
    private fun cancelRequestAccessLog(intent: Intent?) {
        val cylToEdit: CylinderDto = cylinderRepository
                .nullSafeGet(intent!!.getStringExtra(EXTRA_CYLINDER_UUID))
        cylToEdit.isAccessLogRequested = false
        saveAuditTrailRequestCancelStatus(cylToEdit)
    }

    /**
     * The three edit savers share one pattern: update, then post a success event holding the
     * edited cylinder, or log and post a failure carrying the error code.
     */
    private fun saveCylinderName(cylinderToEdit: CylinderDto) {
        try {
            saveEditedCylinder(cylinderToEdit)
            EventBusProvider.post(EditCylinderNameSucceeded(cylinderToEdit))
        } catch (e: DataProviderException) {
            logger.error(e.message, e)
            EventBusProvider.post(EditCylinderNameFailed(e.errorCode))
        }
    }

    private fun saveInstalledCylinder(cylinderToEdit: CylinderDto) {
        try {
            saveEditedCylinder(cylinderToEdit)
            EventBusProvider.post(EditCylinderInstalledSucceeded(cylinderToEdit))
        } catch (e: DataProviderException) {
            logger.error(e.message, e)
            EventBusProvider.post(EditCylinderInstalledFailed(e.errorCode))
        }
    }

    private fun saveInStockCylinder(editedCylinder: CylinderDto) {
        try {
            saveEditedCylinder(editedCylinder)
            EventBusProvider.post(EditCylinderInStockSucceeded(editedCylinder))
        } catch (e: DataProviderException) {
            logger.error(e.message, e)
            EventBusProvider.post(EditCylinderInStockFailed(e.errorCode))
        }
    }

    /**
     * The cylinder is updated first. The key is then refreshed in the repository from its aaCode,
     * mksName, gr and uid values and read again by UUID, so the key event carries the reloaded
     * data. If the key refresh or read throws, the failure event is posted even though the
     * cylinder update has already taken place.
     */
    private fun saveAuditTrailRequestStatusWithAssignment(editedCylinder: CylinderDto,
                                                          assignedKey: KeyDto) {
        try {
            saveEditedCylinder(editedCylinder)
            keyRepository.refresh(assignedKey.aaCode, assignedKey.mksName, assignedKey.gr,
                    assignedKey.uid)
            val refreshedKey = keyRepository.get(assignedKey.uuid)
            // The access-log success is posted before the key event, so listeners receive them in
            // that order.
            EventBusProvider.post(CylinderAccessLogRequestSucceeded.createWithAssignment())
            EventBusProvider.post(EditKeyTaskAssignmentSucceeded(refreshedKey))
        } catch (e: DataProviderException) {
            logger.error(e.message, e)
            EventBusProvider.post(CylinderAccessLogRequestFailed(e.errorCode))
        }
    }

    private fun saveAuditTrailRequestStatus(editedCylinder: CylinderDto) {
        try {
            saveEditedCylinder(editedCylinder)
            EventBusProvider.post(CylinderAccessLogRequestSucceeded.createWithoutAssignment())
        } catch (e: DataProviderException) {
            logger.error(e.message, e)
            EventBusProvider.post(CylinderAccessLogRequestFailed(e.errorCode))
        }
    }

    private fun saveAuditTrailRequestCancelStatus(editedCylinder: CylinderDto) {
        try {
            // Read before the update so the key to refresh is known; a null value skips the key
            // refresh, and only the cancel success is posted.
            val formerlyAssignedKeyUuid: String? = editedCylinder.assignedToKeyUuid
            saveEditedCylinder(editedCylinder)
            formerlyAssignedKeyUuid?.let {
                val key: KeyDto = keyRepository.nullSafeGet(it)
                keyRepository.refresh(key.aaCode, key.mksName, key.gr, key.uid)
                // Read again after the refresh so the posted event carries the key as reloaded.
                val refreshedKey: KeyDto = keyRepository.nullSafeGet(it)

                EventBusProvider.post(EditKeyTaskAssignmentSucceeded(refreshedKey))
            }
            EventBusProvider.post(CylinderAccessLogRequestCancelSucceeded())
        } catch (e: DataProviderException) {
            logger.error(e.message, e)
            EventBusProvider.post(CylinderAccessLogRequestCancelFailed(e.errorCode))
        }
    }

    /**
     * Single write path for every cylinder edit; a DataProviderException from update propagates to
     * the calling helper's catch.
     */
    private fun saveEditedCylinder(cylinderToEdit: CylinderDto) {
        cylinderRepository.update(cylinderToEdit)
    }
}
