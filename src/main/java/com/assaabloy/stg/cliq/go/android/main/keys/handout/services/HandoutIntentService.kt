/*
 * Runs on the IntentService worker thread to save a key handout requested by an intent.
 * onHandleIntent accepts only ACTION_HANDOUT_KEY_SAVE and passes the intent to
 * saveHandoutToServer. That method loads the key named by the UUID extra and overwrites its state,
 * name, desired schedule, validity and authorizations from the other extras. It then updates the
 * key in the repository and refreshes that key and the whole list. The result is reported only
 * through EventBusProvider: HandoutSucceeded after every repository call finishes, or
 * EditKeyStateFailed with the error code when one of them throws DataProviderException.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.handout.services

import android.app.IntentService
import android.content.Intent

import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.dataprovider.DataProviderException
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepository
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.domain.Validity
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.domain.schedule.Schedule
import com.assaabloy.stg.cliq.go.android.main.keys.handout.messages.HandoutSucceeded
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyStateFailed
import com.assaabloy.stg.cliq.go.android.main.util.KeyScheduleUtil

class HandoutIntentService() : IntentService("HandoutIntentService") {

    private val logger = Logger(this, TAG)
    private val keyRepository: Repository<KeyDto> = KeyRepository

    override fun onHandleIntent(intent: Intent?) {
        // A null intent or any other action is ignored, and then no event is posted.
        if (intent != null && (ACTION_HANDOUT_KEY_SAVE == intent.action)) {
            saveHandoutToServer(intent)
        }
    }

    private fun saveHandoutToServer(intent: Intent) {
        val keyUuid: String? = intent.getStringExtra(EXTRA_KEY_UUID)
        val key: KeyDto = keyRepository.nullSafeGet(keyUuid)

        try {
            key.state = "HANDED_OUT"
            key.name = intent.getStringExtra(EXTRA_KEY_NAME_TO_HANDOUT)!!
            val schedule = intent.getSerializableExtra(EXTRA_SCHEDULE) as Schedule
            key.setScheduleDesiredIntervals(KeyScheduleUtil.parseScheduleToRawIntervals(schedule))
            key.validityDesired = intent.getSerializableExtra(EXTRA_VALIDITY) as Validity
            key.desiredAuthorizations = intent.getStringArrayListExtra(EXTRA_ACCESS_UUIDS)!!

            // The refreshes run only after update returns. The single-key refresh is addressed by
            // the four parts of the key's cliqIdentity, with mksName passed by its name.
            keyRepository.update(key)
            val cliqIdentity = key.cliqIdentity
            keyRepository.refresh(cliqIdentity.aaCode, cliqIdentity.mksName.name, cliqIdentity.gr, cliqIdentity.uid)
            keyRepository.refreshAll()
            EventBusProvider.post(HandoutSucceeded())
        } catch (e: DataProviderException) {
            logger.error(e.message, e)
            val extraErrorCode = e.errorCode
            EventBusProvider.post(EditKeyStateFailed(extraErrorCode))
        }
    }

    companion object {
        /** Defines the logging tag for this class.  */
        const val TAG = "HandoutIntentService"

        /** Hand out key intent action ID. */
        const val ACTION_HANDOUT_KEY_SAVE = "ACTION_HANDOUT_KEY_SAVE"

        const val EXTRA_KEY_UUID = "EXTRA_KEY_UUID"
        const val EXTRA_KEY_NAME_TO_HANDOUT = "EXTRA_KEY_NAME_TO_HANDOUT"
        const val EXTRA_SCHEDULE = "EXTRA_SCHEDULE"
        const val EXTRA_VALIDITY = "EXTRA_VALIDITY"
        const val EXTRA_ACCESS_UUIDS = "EXTRA_ACCESS_UUIDS"
    }
}
