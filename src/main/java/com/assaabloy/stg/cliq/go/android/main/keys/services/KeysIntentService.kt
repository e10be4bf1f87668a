/*
 * Applies key edits, key copies, bulk authorization changes and key list refreshes in the
 * background, driven by the action and extras of each incoming intent. As an IntentService it
 * handles queued intents one at a time on its worker thread, so the per-intent fields hold the
 * state for the intent in progress. The helper methods read those fields instead of taking
 * parameters. Each operation writes through the key repository and then posts a matching succeeded
 * or failed message on EventBusProvider. On failure that message carries the ErrorCode from the
 * DataProviderException.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.services

import android.app.IntentService
import android.content.Intent

import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.dataprovider.DataProviderException
import com.assaabloy.stg.cliq.go.android.dataprovider.ErrorCode
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepository
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.domain.Validity
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.keys.messages.CopyKeysFailed
import com.assaabloy.stg.cliq.go.android.main.keys.messages.CopyKeysSucceeded
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditBulkKeyAuthorizationsFailed
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditBulkKeyAuthorizationsSucceeded
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyAuthorizationsFailed
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyAuthorizationsSucceeded
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyHandInFailed
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyHandInSucceeded
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyHandoutFailed
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyHandoutSucceeded
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyNameFailed
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyNameSucceeded
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyScheduleFailed
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyScheduleSucceeded
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyValidityFailed
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyValiditySucceeded
import com.assaabloy.stg.cliq.go.android.main.keys.messages.KeysRefreshedFailed
import com.assaabloy.stg.cliq.go.android.main.keys.messages.KeysRefreshedSucceeded

/**
 * Open so it can be subclassed; the TAG passed to IntentService names its worker thread.
 */
open class KeysIntentService : IntentService(TAG) {
    private val logger = Logger(this, TAG)

    /**
     * Typed as Repository<KeyDto> so the service uses only that interface's calls on
     * KeyRepository.
     */
    private val keyRepository : Repository<KeyDto> = KeyRepository

    /**
     * Set by handleKeyEdit before any edit helper runs; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var keyToEdit: KeyDto
    /**
     * Read again after the edit to choose which succeeded or failed message to post.
     */
    private lateinit var actionToPerform: String
    /**
     * Overwritten for each intent; the helpers assume it is non-null and use !! on it.
     */
    private var intentToHandle: Intent? = null

    override fun onHandleIntent(intent: Intent?) {
        intentToHandle = intent
        if (intent != null) {
            // An intent without an action fails here with a NullPointerException before any
            // dispatch.
            actionToPerform = intent.action!!
            val action = intent.action
            // Only copy, bulk authorization and refresh have their own branches; every other
            // action goes to handleKeyEdit, which rejects names it does not know.
            when (action) {
                ACTION_KEY_COPY -> copyKey()
                ACTION_EDIT_BULK_KEY_AUTHORIZATIONS -> editBulkAuthorizations()
                ACTION_REFRESH_LIST -> refreshKeys()
                else -> handleKeyEdit()
            }
        }
    }

    private fun copyKey() {
        // fromKey is only dereferenced when at least one copy flag is true, so with all flags
        // false a missing source is never touched.
        val fromKey = keyRepository.get(intentToHandle!!.getStringExtra(EXTRA_KEY_UUID))
        val copyValidity = intentToHandle!!.getBooleanExtra(EXTRA_KEY_COPY_VALIDITY, false)
        val copySchedule = intentToHandle!!.getBooleanExtra(EXTRA_KEY_COPY_SCHEDULE, false)
        val copyAuthorization = intentToHandle!!.getBooleanExtra(EXTRA_KEY_COPY_AUTHORIZATION, false)
        // The selected list is required; if it is absent, the !! on it throws before anything is
        // saved.
        val selectedKeyUuids = intentToHandle!!.getStringArrayListExtra(EXTRA_KEY_COPY_SELECTED_UUIDS_ARRAYLIST)
        // Pending (desired) values of the source key take precedence over the programmed ones
        val targetKeys = selectedKeyUuids!!.map {
            (keyRepository.nullSafeGet(it)).also { targetKey ->
                if (copyValidity) targetKey.validityDesired =
                        if (fromKey!!.validity.hasPendingJob()) fromKey.validity.desired else fromKey.validity.programmed
                // Same rule as validity: desired intervals when a schedule job is pending,
                // otherwise the programmed ones.
                if (copySchedule) targetKey.setScheduleDesiredIntervals(
                        if (fromKey!!.schedule.hasPendingJob()) fromKey.schedule.desiredIntervals else fromKey.schedule.programmedIntervals)
                // Authorizations are always copied from the desired list, without a pending-job
                // check.
                if (copyAuthorization) { targetKey.desiredAuthorizations = fromKey!!.desiredAuthorizations }
            }
        }

        saveCopyKeys(targetKeys)
    }

    private fun editBulkAuthorizations() {
        val cylinderUuid = intentToHandle!!.getStringExtra(EXTRA_KEY_AUTHORIZATION_CYLINDER_UUID)!!
        // Turned into a set so each key's membership test does not rescan the list.
        val keyIdsWithAuthorization = HashSet(intentToHandle!!.getStringArrayListExtra(EXTRA_KEY_AUTHORIZATION_UUIDS))
        val editedKeys = mutableListOf<KeyDto>()
        // Every key in the repository is visited, not only the listed ones, because unlisted keys
        // may need the cylinder removed.
        keyRepository.list().forEach { key ->
            val keyShouldHaveAuthorization = keyIdsWithAuthorization.contains(key!!.uuid)
            // Short-circuiting means listed keys only get addDesiredAuthorization and unlisted
            // keys only get removeDesiredAuthorization; a key is saved only if that call returns
            // true. Example: with listed {A, B} and keys A, B and C, A and B are added to, C is
            // removed from.
            if (keyShouldHaveAuthorization && key.addDesiredAuthorization(cylinderUuid) || !keyShouldHaveAuthorization && key.removeDesiredAuthorization(cylinderUuid)) {
                editedKeys.add(key)
            }
        }
        // An empty edited list still posts EditBulkKeyAuthorizationsSucceeded, with no updates
        // made.
        persistBulkKeyEdits(editedKeys)
    }

    private fun editKeyAuthorizationsFromIntent() {
        keyToEdit.desiredAuthorizations = intentToHandle!!.getStringArrayListExtra(EXTRA_KEY_AUTHORIZATION_UUIDS)!!
    }

    private fun editKeyNameFromIntent() {
        keyToEdit.name = intentToHandle!!.getStringExtra(EXTRA_KEY_NAME)!!
    }

    private fun editKeyScheduleFromIntent() {
        keyToEdit.setScheduleDesiredIntervals(intentToHandle!!.getStringArrayListExtra(EXTRA_KEY_SCHEDULE_INTERVALS)!!)
    }

    private fun editKeyValidityFromIntent() {
        // The extra must hold a Validity; a missing or differently typed extra makes the cast
        // throw.
        keyToEdit.validityDesired = intentToHandle!!.getSerializableExtra(EXTRA_KEY_VALIDITY) as Validity
    }

    /**
     * Applies only the extras that are present, in the order schedule, validity and then
     * authorizations; missing ones leave the key unchanged.
     */
    private fun editScheduleValidityAndAuthorizationsFromIntentIfExists() {
        if (intentToHandle!!.hasExtra(EXTRA_KEY_SCHEDULE_INTERVALS)) editKeyScheduleFromIntent()
        if (intentToHandle!!.hasExtra(EXTRA_KEY_VALIDITY)) editKeyValidityFromIntent()
        if (intentToHandle!!.hasExtra(EXTRA_KEY_AUTHORIZATION_UUIDS)) editKeyAuthorizationsFromIntent()
    }

    private fun handleKeyEdit() {
        val keyUuid = intentToHandle?.getStringExtra(EXTRA_KEY_UUID)
        // Must run before the when below, because every branch edits keyToEdit.
        keyToEdit = keyRepository.nullSafeGet(keyUuid)

        when (actionToPerform) {
            ACTION_HAND_IN -> {
                // Handing in moves the key to stock and clears its name, then applies any optional
                // edits.
                keyToEdit.state = "IN_STOCK"
                keyToEdit.clearName()
                editScheduleValidityAndAuthorizationsFromIntentIfExists()
                persistKeyEdits()
            }
            ACTION_HAND_OUT -> {
                keyToEdit.state = "HANDED_OUT"
                // Handing out requires EXTRA_KEY_NAME; without it the !! in editKeyNameFromIntent
                // throws.
                editKeyNameFromIntent()
                editScheduleValidityAndAuthorizationsFromIntentIfExists()
                persistKeyEdits()
            }
            ACTION_EDIT_KEY_NAME -> {
                editKeyNameFromIntent()
                persistKeyEdits()
            }
            ACTION_EDIT_KEY_SCHEDULE -> {
                editKeyScheduleFromIntent()
                persistKeyEdits()
            }
            ACTION_EDIT_KEY_VALIDITY -> {
                editKeyValidityFromIntent()
                persistKeyEdits()
            }
            ACTION_EDIT_KEY_AUTHORIZATIONS -> {
                editKeyAuthorizationsFromIntent()
                persistKeyEdits()
            }
            else -> throw UnsupportedOperationException(String.format("Unknown action %s.", actionToPerform))
        }
    }

    /**
     * Updates stop at the first failing key, so keys before it stay saved while the failed message
     * lists all the keys.
     */
    private fun persistBulkKeyEdits(keys: List<KeyDto>) {
        try {
            tryPersistBulkKeyEdits(keys)
            EventBusProvider.post(EditBulkKeyAuthorizationsSucceeded(keys))
        } catch (e: DataProviderException) {
            logger.error("Could not save edited keys: $keys", e)
            EventBusProvider.post(EditBulkKeyAuthorizationsFailed(keys, e.errorCode))
        }
    }

    /**
     * One update of keyToEdit; actionToPerform then decides which message type is posted.
     */
    private fun persistKeyEdits() {
        try {
            keyRepository.update(keyToEdit)
            postKeyEditSucceededToEventBus()
        } catch (e: DataProviderException) {
            logger.error("Could not save updated key: $keyToEdit", e)
            postKeyEditFailedToEventBus(e.errorCode)
        }
    }

    /**
     * Covers the same six actions as handleKeyEdit, so every edit that reaches persistence has a
     * failed message.
     */
    private fun postKeyEditFailedToEventBus(errorCode: ErrorCode) {
        when (actionToPerform) {
            ACTION_EDIT_KEY_AUTHORIZATIONS -> EventBusProvider.post(EditKeyAuthorizationsFailed(errorCode))
            ACTION_HAND_OUT -> EventBusProvider.post(EditKeyHandoutFailed(errorCode))
            ACTION_HAND_IN -> EventBusProvider.post(EditKeyHandInFailed(errorCode))
            ACTION_EDIT_KEY_SCHEDULE -> EventBusProvider.post(EditKeyScheduleFailed(errorCode))
            ACTION_EDIT_KEY_VALIDITY -> EventBusProvider.post(EditKeyValidityFailed(errorCode))
            ACTION_EDIT_KEY_NAME -> EventBusProvider.post(EditKeyNameFailed(errorCode))
            else -> throw UnsupportedOperationException(String.format("Unhandled action: %s", actionToPerform))
        }
    }

    /**
     * Success messages carry the edited key so subscribers get its updated values.
     */
    private fun postKeyEditSucceededToEventBus() {
        when (actionToPerform) {
            ACTION_EDIT_KEY_AUTHORIZATIONS -> EventBusProvider.post(EditKeyAuthorizationsSucceeded(keyToEdit))
            ACTION_HAND_OUT -> EventBusProvider.post(EditKeyHandoutSucceeded(keyToEdit))
            ACTION_HAND_IN -> EventBusProvider.post(EditKeyHandInSucceeded(keyToEdit))
            ACTION_EDIT_KEY_SCHEDULE -> EventBusProvider.post(EditKeyScheduleSucceeded(keyToEdit))
            ACTION_EDIT_KEY_VALIDITY -> EventBusProvider.post(EditKeyValiditySucceeded(keyToEdit))
            ACTION_EDIT_KEY_NAME -> EventBusProvider.post(EditKeyNameSucceeded(keyToEdit))
            else -> throw UnsupportedOperationException(String.format("Unhandled action: %s", actionToPerform))
        }
    }

    private fun refreshKeys() {
        try {
            // The extra defaults to false, so intents without it get a full refreshAll.
            if (intentToHandle!!.getBooleanExtra(EXTRA_REFRESH_ONLY_IF_NEEDED, false)) {
                keyRepository.refreshAllIfNeeded()
            } else {
                keyRepository.refreshAll()
            }
            EventBusProvider.post(KeysRefreshedSucceeded())
        } catch (e: DataProviderException) {
            logger.error("Could not refresh keys", e)
            EventBusProvider.post(KeysRefreshedFailed(e.errorCode))
        }
    }

    /**
     * Keys are updated in list order; a failure partway leaves the earlier targets saved and posts
     * CopyKeysFailed.
     */
    private fun saveCopyKeys(editedItems: List<KeyDto>) {
        try {
            saveEditedKeys(editedItems)
            EventBusProvider.post(CopyKeysSucceeded())
        } catch (e: DataProviderException) {
            logger.error("Could not save target keys for copy operation: $editedItems", e)
            EventBusProvider.post(CopyKeysFailed(e.errorCode))
        }
    }

    private fun saveEditedKeys(editedItem: List<KeyDto>) {
        editedItem.forEach {
            keyRepository.update(it)
        }
    }

    private fun tryPersistBulkKeyEdits(keys: Iterable<KeyDto>) {
        keys.forEach { keyRepository.update(it) }
    }

    companion object {
        /**
         * Used both as the worker thread name and as the logger tag.
         */
        const val TAG = "KeysIntentService"

        /**
         * Extra names shared with callers; the sender must use these exact strings for the service
         * to find its inputs.
         */
        const val EXTRA_KEY_AUTHORIZATION_UUIDS = "EXTRA_KEY_AUTHORIZATION_UUIDS"
        const val EXTRA_KEY_COPY_AUTHORIZATION = "EXTRA_KEY_COPY_AUTHORIZATION"
        const val EXTRA_KEY_COPY_SCHEDULE = "EXTRA_KEY_COPY_SCHEDULE"
        const val EXTRA_KEY_COPY_SELECTED_UUIDS_ARRAYLIST = "EXTRA_KEY_COPY_SELECTED_UUIDS_ARRAYLIST"
        const val EXTRA_KEY_COPY_VALIDITY = "EXTRA_KEY_COPY_VALIDITY"
        const val EXTRA_KEY_NAME = "EXTRA_KEY_NAME"
        const val EXTRA_KEY_AUTHORIZATION_CYLINDER_UUID = "EXTRA_KEY_AUTHORIZATION_CYLINDER_UUID"
        const val EXTRA_KEY_SCHEDULE_INTERVALS = "EXTRA_KEY_SCHEDULE_INTERVALS"
        const val EXTRA_KEY_UUID = "EXTRA_KEY_UUID"
        const val EXTRA_KEY_VALIDITY = "EXTRA_KEY_VALIDITY"
        const val EXTRA_REFRESH_ONLY_IF_NEEDED = "EXTRA_REFRESH_ONLY_IF_NEEDED"

        /**
         * Action names matched in onHandleIntent and handleKeyEdit; any other value ends in
         * UnsupportedOperationException.
         */
        const val ACTION_EDIT_BULK_KEY_AUTHORIZATIONS = "ACTION_EDIT_BULK_KEY_AUTHORIZATIONS"
        const val ACTION_KEY_COPY = "ACTION_KEY_COPY"
        const val ACTION_EDIT_KEY_AUTHORIZATIONS = "ACTION_EDIT_KEY_AUTHORIZATIONS"
        const val ACTION_EDIT_KEY_NAME = "ACTION_EDIT_KEY_NAME"
        const val ACTION_EDIT_KEY_VALIDITY = "ACTION_EDIT_KEY_VALIDITY"
        const val ACTION_EDIT_KEY_SCHEDULE = "ACTION_EDIT_KEY_SCHEDULE"
        const val ACTION_HAND_OUT = "ACTION_HAND_OUT"
        const val ACTION_HAND_IN = "ACTION_HAND_IN"
        const val ACTION_REFRESH_LIST = "ACTION_REFRESH_LIST"
    }
}
