/*
 * A background service that saves a key block and reports the outcome only through the event bus.
 * For ACTION_BLOCK_KEY_SAVE it loads the key named by an extra, marks it BLOCKED, stores it and
 * counts the cylinders affected. It then chooses among three results: assign a replacement key to
 * those cylinders, post a plain success when none are affected, or post a success that flags
 * affected cylinders. A repository failure is posted as EditKeyStateFailed with its error code.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.block.services

import android.app.IntentService
import android.content.Intent

import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.dataprovider.CylinderRepository
import com.assaabloy.stg.cliq.go.android.dataprovider.DataProviderException
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepository
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.keys.block.messages.BlockKeySucceeded
import com.assaabloy.stg.cliq.go.android.main.keys.block.messages.BlockKeySucceededWithAffectedCylinders
import com.assaabloy.stg.cliq.go.android.main.keys.block.messages.BlockKeySucceededWithAssignment
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyStateFailed
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyTaskAssignmentSucceeded
import com.assaabloy.stg.cliq.go.android.main.util.AffectedCylindersCalculator

import org.apache.commons.lang3.Validate

/**
 * The calculator is injected through the private constructor. Android creates the service through
 * the public no-argument constructor, and tests go through CallFromTestsOnly.
 */
class BlockIntentService private constructor(private val affectedCylindersCalculator: AffectedCylindersCalculator) :
    IntentService(TAG) {
    private val logger = Logger(this, TAG)
    constructor() : this(AffectedCylindersCalculator())

    public override fun onHandleIntent(intent: Intent?) {
        logger.debug(String.format("onHandleIntent(intent=[%s])", intent))
        // A null intent throws here; any other action is ignored without posting an event.
        if (ACTION_BLOCK_KEY_SAVE == intent!!.action) {
            try {
                // Set state to blocked
                val verifiedKeyUUID = intent.getStringExtra(EXTRA_BLOCK_KEY_VERIFIED_ID)
                val verifiedKey = KeyRepository.nullSafeGet(verifiedKeyUUID)
                verifiedKey.state = "BLOCKED"
                KeyRepository.update(verifiedKey)

                val numberOfAffectedCylinders = affectedCylindersCalculator
                    .getNumberOfAffectedCylindersForBlocking(verifiedKey)
                // Assignment needs both the extra and at least one affected cylinder. For example,
                // an extra with a count of 0 falls through to the plain success, and the extra is
                // ignored. The check below always holds on this path.
                if (intent.hasExtra(EXTRA_BLOCK_KEY_ASSIGN_KEY_UUID) && numberOfAffectedCylinders > 0) {
                    Validate.isTrue(
                        numberOfAffectedCylinders > 0,
                        "Not allowed to assign a key when no cylinders affected"
                    )
                    val assignedKeyUUID = intent.getStringExtra(EXTRA_BLOCK_KEY_ASSIGN_KEY_UUID)
                    val assignedKey = KeyRepository.nullSafeGet(assignedKeyUUID)
                    assignKeyToCylinders(assignedKey, affectedCylindersCalculator.getAffectedCylindersForBlocking(verifiedKey))
                } else if (numberOfAffectedCylinders == 0) {
                    EventBusProvider.post(BlockKeySucceeded())
                } else {
                    // Affected cylinders, but no assignment
                    EventBusProvider.post(BlockKeySucceededWithAffectedCylinders())
                }
            } catch (e: DataProviderException) {
                // Only DataProviderException is turned into a failure event; any other exception
                // propagates out of the handler.
                logger.error(e.message, e)
                EventBusProvider.post(EditKeyStateFailed(e.errorCode))
            }
        }
    }

    /**
     * Assigns the key only to affected cylinders that have no key yet; cylinders that already have
     * one keep it. The assignment success is posted even if no cylinder was changed. The key is
     * then refreshed by its identifying fields and posted again as reloaded from the repository.
     */
    private fun assignKeyToCylinders(
            assignedKey: KeyDto, affectedCylinders: Iterable<CylinderDto>) {
        for (cylinder in affectedCylinders) {
            if (cylinder.assignedToKeyUuid == null) {
                cylinder.assignedToKeyUuid = assignedKey.uuid
                CylinderRepository.update(cylinder)
            }
        }

        EventBusProvider.post(BlockKeySucceededWithAssignment())
        // Reload the assigned key before reporting it
        KeyRepository.refresh(assignedKey.aaCode, assignedKey.mksName, assignedKey.gr, assignedKey.uid)
        EventBusProvider.post(EditKeyTaskAssignmentSucceeded(KeyRepository[assignedKey.uuid]))
    }

    // For tests only
    object CallFromTestsOnly {
        /**
         * Lets tests build the service with their own calculator.
         */
        @JvmStatic
        fun newInstance(calculator: AffectedCylindersCalculator): BlockIntentService {
            return BlockIntentService(calculator)
        }
    }

    companion object {
        const val TAG = "BlockIntentService"
        /**
         * The intent action and extra names a caller must use to request a block and an optional
         * assignment.
         */
        const val ACTION_BLOCK_KEY_SAVE = "BlockIntentService.ACTION_BLOCK_KEY_SAVE"
        const val EXTRA_BLOCK_KEY_VERIFIED_ID = "BlockIntentService.EXTRA_BLOCK_KEY_VERIFIED_ID"
        const val EXTRA_BLOCK_KEY_ASSIGN_KEY_UUID = "BlockIntentService.EXTRA_BLOCK_KEY_ASSIGN_KEY_UUID"
    }
}
