/*
 * Handles a background request to hand a key back in: it loads the key by the UUID extra, marks it
 * IN_STOCK, clears its name and, unless told not to, resets its schedule, validity and
 * authorizations. The changed key is saved through the repository, then that key and all keys are
 * refreshed. The result is posted on the event bus as HandinSucceeded, or as EditKeyStateFailed
 * with the error code when the repository throws DataProviderException.
 */
package com.assaabloy.stg.cliq.go.android.main.keys.handin.services

import android.app.IntentService
import android.content.Intent

import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.dataprovider.DataProviderException
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepository
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.domain.Validity
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.main.keys.handin.messages.HandinSucceeded
import com.assaabloy.stg.cliq.go.android.main.keys.messages.EditKeyStateFailed

class HandinIntentService : IntentService(TAG) {

    companion object {
        const val TAG = "HandinIntentService"
        const val ACTION_HANDIN_KEY_SAVE = "$TAG.ACTION_HANDOUT_KEY_SAVE"

        const val EXTRA_KEY_UUID = "$TAG.EXTRA_KEY_UUID"
        const val EXTRA_RESET_KEY = "$TAG.EXTRA_RESET_KEY"
    }

    private val logger: Logger = Logger(this, TAG)

    private val keyRepository: Repository<KeyDto> = KeyRepository

    override fun onHandleIntent(intent: Intent?) {
        // IntentService runs this on its worker thread. A null intent throws here, and any action
        // other than the save action is ignored.
        when (intent!!.action) {
            ACTION_HANDIN_KEY_SAVE -> saveHandinToServer(intent)
        }
    }

    private fun saveHandinToServer(intent: Intent?) {
        try {
            val keyDto = keyRepository.nullSafeGet(intent!!.getStringExtra(EXTRA_KEY_UUID))

            keyDto.state = "IN_STOCK"
            keyDto.clearName()

            // Reset the key to an always-open schedule, no validity limit and no access
            if (intent.getBooleanExtra(EXTRA_RESET_KEY, true)) {
                // EXTRA_RESET_KEY defaults to true, so the key is reset unless the caller passes
                // false.
                keyDto.setScheduleDesiredIntervals(listOf(
                    "R/-W--T00:00/T24:00"
                ))
                keyDto.validityDesired = Validity.NEVER
                keyDto.desiredAuthorizations = emptyList()
            }

            // The key is saved before the refreshes so that the reloaded data includes the
            // hand-in. A failure in any of these calls skips the success message.
            keyRepository.update(keyDto)
            keyRepository.refresh(
                keyDto.cliqIdentity.aaCode,
                keyDto.cliqIdentity.mksName.name,
                keyDto.cliqIdentity.gr,
                keyDto.cliqIdentity.uid
            )

            keyRepository.refreshAll()

            EventBusProvider.post(HandinSucceeded())
        } catch (exception: DataProviderException) {
            logger.error(exception.message, exception)

            // Only DataProviderException is caught here; other exceptions pass through uncaught.
            EventBusProvider.post(EditKeyStateFailed(exception.errorCode))
        }
    }
}
