/*
 * Background service that unblocks a key when it receives ACTION_UNBLOCK_KEY_SAVE. It loads the
 * key named by the uuid extra, sets its state to IN_STOCK, clears its name and saves it. It then
 * asks AffectedCylindersCalculator whether cylinders are affected. If so and an assign-key uuid is
 * given, that key is written onto the unassigned affected cylinders; otherwise the assigned
 * affected cylinders and their keys are refreshed. Results leave only as EventBusProvider events,
 * and a DataProviderException becomes an EditKeyStateFailed event.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.unblock.services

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
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyStateFailed
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyTaskAssignmentSucceeded
import com.assaabloy.stg.cliq.go.android.main.keys.unblock.messages.UnblockKeySucceeded
import com.assaabloy.stg.cliq.go.android.main.keys.unblock.messages.UnblockKeySucceededWithAffectedCylinders
import com.assaabloy.stg.cliq.go.android.main.keys.unblock.messages.UnblockKeySucceededWithAssignment
import com.assaabloy.stg.cliq.go.android.main.util.AffectedCylindersCalculator

/**
 * The constructor is private; the platform creates the service through the public no-argument
 * constructor, and CallFromTestsOnly.newInstance is the way to supply a different calculator.
 */
class UnblockIntentService private constructor(private val affectedCylindersCalculator: AffectedCylindersCalculator) : IntentService(TAG) {
    private val logger = Logger(this, TAG)
    private val cylinderRepository: Repository<CylinderDto>
    private val keyRepository: Repository<KeyDto>

    object CallFromTestsOnly {

        @JvmStatic
        fun newInstance(affectedCylindersCalculator: AffectedCylindersCalculator): UnblockIntentService {
            return UnblockIntentService(affectedCylindersCalculator)
        }
    }

    constructor() : this(AffectedCylindersCalculator()) {

    }

    /**
     * Both repositories are the shared CylinderRepository and KeyRepository objects, not
     * constructor arguments.
     */
    init {
        this.cylinderRepository = CylinderRepository
        this.keyRepository = KeyRepository
    }


    /**
     * Cylinders that already carry a key uuid are skipped, so an existing assignment is never
     * overwritten. For example, with three affected cylinders of which one is already assigned,
     * two cylinders are updated, each with its own update call.
     */
    private fun assignKeyToCylinders(assignedKey: KeyDto, affectedCylinders: Iterable<CylinderDto>) {

        // Assign the key uuid to un-assigned affected cylinders
        for (affectedCylinder in affectedCylinders) {
            if (affectedCylinder.assignedToKeyUuid != null) {
                continue
            }

            affectedCylinder.assignedToKeyUuid = assignedKey.uuid
            cylinderRepository.update(affectedCylinder)
        }

        // This is posted before the key refresh, so if the refresh or get throws
        // DataProviderException, this success event has already gone out and unblockKey then posts
        // EditKeyStateFailed.
        EventBusProvider.post(UnblockKeySucceededWithAssignment())

        // Get the updated assigned key
        keyRepository.refresh(assignedKey.aaCode, assignedKey.mksName, assignedKey.gr, assignedKey.uid)
        // The key is read back after the refresh so that the assignment event carries the stored
        // state rather than the caller's copy.
        val updatedAssignedKey = keyRepository.get(assignedKey.uuid)
        EventBusProvider.post(EditKeyTaskAssignmentSucceeded(updatedAssignedKey))
    }

    /**
     * The passed instance is changed in place, so the calculator calls that follow in unblockKey
     * see the key already in IN_STOCK state with its name cleared.
     */
    private fun saveNewKeyState(keyToUnblock: KeyDto) {
        // Update the key in memory and save it in the database
        keyToUnblock.state = "IN_STOCK"
        keyToUnblock.clearName()
        keyRepository.update(keyToUnblock)
    }

    private fun unblockKey(intent: Intent) {
        try {
            val keyToUnblock: KeyDto = keyRepository.nullSafeGet(intent.getStringExtra(EXTRA_UNBLOCK_KEY_UUID))

            // Save the updated key in database
            saveNewKeyState(keyToUnblock)

            // This runs after the save, on the key object that was just changed.
            val affectedCylinders = affectedCylindersCalculator.isAnyAffectedCylindersForUnblocking(keyToUnblock)
            // The assign extra selects the assignment path only when cylinders are affected.
            if (intent.hasExtra(EXTRA_UNBLOCK_KEY_ASSIGN_KEY_UUID) && affectedCylinders) {
                if (!affectedCylinders) {
                    throw IllegalStateException("Not allowed to assign a key when no cylinders affected")
                }

                // The key to assign is looked up from the second uuid extra.
                val assignedKey: KeyDto = keyRepository.nullSafeGet(intent.getStringExtra(EXTRA_UNBLOCK_KEY_ASSIGN_KEY_UUID))

                // Update the cylinders that were affected earlier
                val affectedCylindersForUnblocking = affectedCylindersCalculator.getAffectedCylindersForUnblocking(keyToUnblock)
                assignKeyToCylinders(assignedKey, affectedCylindersForUnblocking)
            } else {
                // Reached when there is no assign extra, or when the extra is present but no
                // cylinders are affected; in that case the extra is ignored.
                var event: UnblockKeySucceeded
                if (affectedCylinders) {
                    // Refresh the assigned cylinders that were affected earlier and their keys
                    val affectedUnblockCylinders = affectedCylindersCalculator.getAffectedCylindersForUnblocking(keyToUnblock).filter { it.isAssigned }
                    // For each assigned cylinder, its own key is looked up by assignedToKeyUuid.
                    // Both are then refreshed by their aaCode, mksName, gr and uid.
                    for (cylinderDto in affectedUnblockCylinders) {
                        val keyDto: KeyDto = keyRepository.nullSafeGet(cylinderDto.getAssignedToKeyUuid())
                        cylinderRepository.refresh(cylinderDto.getAaCode(), cylinderDto.getMksName(), cylinderDto.getGr(), cylinderDto.getUid())
                        keyRepository.refresh(keyDto.getAaCode(), keyDto.getMksName(), keyDto.getGr(), keyDto.getUid())
                    }
                    // The event type tells listeners whether affected cylinders were found; no
                    // assignment is made in this branch.
                    event = UnblockKeySucceededWithAffectedCylinders()
                } else {
                    event = UnblockKeySucceeded()
                }

                // Post the result event
                EventBusProvider.post(event)
            }
        } catch (e: DataProviderException) {
            // Only DataProviderException is caught here; other exceptions leave onHandleIntent.
            // The error code is forwarded so listeners can react to the specific failure.
            logger.warning(e.message, e)
            EventBusProvider.post(EditKeyStateFailed(e.errorCode))
        }

    }

    /**
     * IntentService calls this on its worker thread, one intent at a time. A null intent fails at
     * the `!!`, and any action other than ACTION_UNBLOCK_KEY_SAVE is ignored.
     */
    public override fun onHandleIntent(intent: Intent?) {
        logger.debug(String.format("onHandleIntent(intent=[%s])", intent))
        when (intent!!.action) {
            ACTION_UNBLOCK_KEY_SAVE -> unblockKey(intent)
        }
    }

    companion object {

        const val TAG = "UnblockIntentService"

        const val ACTION_UNBLOCK_KEY_SAVE = "UnblockIntentService.ACTION_UNBLOCK_KEY_SAVE"

        /**
         * Extra holding the uuid of the key to unblock; it is required for the save action.
         */
        const val EXTRA_UNBLOCK_KEY_UUID = "UnblockIntentService.EXTRA_UNBLOCK_KEY_UUID"
        /**
         * Optional extra holding the uuid of the key to assign. It is used only when affected
         * cylinders exist.
         */
        const val EXTRA_UNBLOCK_KEY_ASSIGN_KEY_UUID = "UnblockIntentService.EXTRA_UNBLOCK_KEY_ASSIGN_KEY_UUID"
    }
}
