/*
 * Reacts to the end of a PD update operation by changing the selected BlePd's state, posting bus
 * events and scheduling follow-up work. On failure it first checks whether the key is already
 * DISCONNECTED; if so, only an error dialog is posted. Otherwise the key goes to ERROR, status and
 * UpdateFailed events are posted, and an error dialog is chosen by error type. A delayed runnable
 * is then queued to restore IDENTIFIED five seconds later. On success it stores the CliqKey read
 * from the paired device, refreshes the key and its affected cylinders from the backend, and marks
 * the PD IDLE in the shared status register. It always posts BlePdUpdateSucceeded, even when no
 * device is present.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.pd

import android.os.Handler
import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.dataprovider.CylinderRepository
import com.assaabloy.stg.cliq.go.android.dataprovider.DataProviderException
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepository
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository
import com.assaabloy.stg.cliq.go.android.domain.AbstractKeyContainer
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.domain.KeyContainerId
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.domain.UnmodifiableSelectionRepository
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.external.CliqKeyStatusUpdated
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.external.UpdateFailed
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.pd.BlePdUpdateSucceeded
import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePd
import com.assaabloy.stg.cliq.go.android.keyupdater.services.BlePdRepositoryFactory
import com.assaabloy.stg.cliq.go.android.keyupdater.services.RefreshStatusAfterErrorRunnable
import com.assaabloy.stg.cliq.go.android.keyupdater.state.KeyContainerStatusRegister
import com.assaabloy.stg.cliq.go.android.keyupdater.util.BackgroundThreadHandler
import com.assaabloy.stg.cliq.go.android.main.dialog.event.ErrorDialogGenerator
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil
import java.util.Locale
import app.ble.cliq.pairing.BlePeripheral
import app.ble.cliq.pairing.PairedPeripheral
import ble.pdupdate.PdUpdateError
import ble.pdupdate.PdUpdateOperation
import client.backend.BackendError
import client.backend.HttpResponseCode
import app.key.CliqKey
import app.key.CliqPd
import app.keystatus.StatusFormatter
import app.platform.AppContext
import app.cache.notify.MacAddress

/**
 * Delay before the post-error runnable runs: 5000 ms, so the ERROR status stays visible for five
 * seconds.
 */
private const val stateTransitionTimeInMillis = 5000L

/**
 * Ble key update operation implementing status & error update to observers
 * via Eventbus.
 */
class BleCliqPdUpdateOperationListener(
    private val keyContainerStatusRegister: KeyContainerStatusRegister
) : PdUpdateOperation.UpdateListener {

    private val logger = Logger(this, TAG)
    /**
     * Handler used only to delay the status reset after a failure.
     */
    private val backgroundThreadHandler: Handler = BackgroundThreadHandler.getInstance()

    /**
     * Both callbacks look the key up through nullSafeGetSelected rather than a nullable lookup, so
     * they expect the MAC to still be selected.
     */
    private val selectionRepository: UnmodifiableSelectionRepository<MacAddress, BlePd> = BlePdRepositoryFactory.getSelectionRepository()
    private val cylinderRepository: Repository<CylinderDto> = CylinderRepository
    private val keyRepository: Repository<KeyDto> = KeyRepository

    override fun onUpdateFailure(connection: BlePeripheral, error: PdUpdateError) {
        logger.warning(String.format(Locale.ROOT, "onUpdateFailure(connection=[%s], error=[%s])", connection, error))
        val macAddress: MacAddress = connection.macAddress
        val key: BlePd = selectionRepository.nullSafeGetSelected(macAddress)
        // A key already DISCONNECTED gets only a no-key-connected dialog; its status is not set to
        // ERROR and no reset is scheduled.
        if (key.status == AbstractKeyContainer.State.DISCONNECTED) {
            logger.warning("Device [%s] is disconnected (key removed prematurely?).".format(key))
            val formattedErrorMessage = StatusFormatter.formatToString(error)
            onBleError(macAddress, R.string.com_no_key_connected, formattedErrorMessage)
        } else {
            // Setting ERROR before posting means the CliqKeyStatusUpdated event carries the ERROR
            // state to observers.
            key.status = AbstractKeyContainer.State.ERROR

            EventBusProvider.post(CliqKeyStatusUpdated(key))

            val containerId = KeyContainerId.forBlePd(macAddress)
            EventBusProvider.post(UpdateFailed(containerId))

            // It feels a little loose letting this shortcut via null be handled in this way..
            // The type will tell us how to deal with it, requiring a certain other parameter
            val backendError: BackendError? = error.backendError
            val formattedErrorMessage = StatusFormatter.formatToString(error)

            // The error type picks the dialog. SERVER goes to onServerFailure and needs a non-null
            // backendError, or the `!!` throws. Command, no-key and unknown failures show the
            // generic text. BLE disconnect and timeout show the communication text followed by the
            // retry hint. UNLICENSED_MKS and any other type throw IllegalStateException, which
            // also skips the delayed reset below.
            when (error.type) {
                PdUpdateError.ErrorType.SERVER -> onServerFailure(key, backendError!!, formattedErrorMessage)
                PdUpdateError.ErrorType.COMMAND_FAILED, PdUpdateError.ErrorType.NO_KEY, PdUpdateError.ErrorType.UNKNOWN -> onBleError(
                    macAddress,
                    R.string.generic_error_unknown,
                    formattedErrorMessage
                )
                PdUpdateError.ErrorType.UNLICENSED_MKS -> throw IllegalStateException("Unexpected license error!")
                PdUpdateError.ErrorType.BLE_DISCONNECTED,
                PdUpdateError.ErrorType.BLE_TIMEOUT -> onBleError(
                    macAddress,
                    AppContext.getString(R.string.com_ble_error_communication) + AppContext.getString(R.string.error_key_update_should_retry),
                    formattedErrorMessage
                )
                else -> throw IllegalStateException("Unhandled error type: " + error.type)
            }

            // Reached only when the branch above returned normally; it queues
            // RefreshStatusAfterErrorRunnable with IDENTIFIED as the target state, to run after
            // 5000 ms.
            backgroundThreadHandler.postDelayed(
                RefreshStatusAfterErrorRunnable(key, AbstractKeyContainer.State.IDENTIFIED),
                stateTransitionTimeInMillis
            )
        }
    }

    private fun onServerFailure(key: BlePd, backendError: BackendError, errorMessage: String) {
        // Builds a server error dialog from the key id, the failing endpoint and the HTTP code
        // re-parsed from the backend error's numeric code.
        val code: HttpResponseCode = HttpResponseCode.parseCode(backendError.httpResponseCode.code)
        val id = key.id
        val endpoint = backendError.endpoint
        EventBusProvider.post(ErrorDialogGenerator.createDialogEvent(id, endpoint, code, errorMessage))
    }

    private fun onBleError(macAddress: MacAddress, errorMessageId: Int, errorMessage: String) {
        // Resolves the string resource first and delegates to the String overload, so both paths
        // build the same kind of dialog event keyed by the PD's container id.
        onBleError(macAddress, AppContext.getString(errorMessageId), errorMessage)
    }

    private fun onBleError(macAddress: MacAddress, errorMessage: String, errorCode: String) {
        // The third argument becomes the dialog's error code; callers pass the formatted
        // PdUpdateError text.
        val containerId = KeyContainerId.forBlePd(macAddress)
        EventBusProvider.post(ErrorDialogGenerator.createDialogEvent(containerId, errorMessage, errorCode))
    }

    override fun onUpdateSuccess(connection: BlePeripheral) {
        logger.info(String.format(Locale.ROOT, "onUpdateSuccess(connection=[%s])", connection))
        val key: BlePd
        val macAddress: MacAddress = connection.macAddress
        // A null activeDevice skips the key refresh and status change, but the success message
        // below is still posted; a non-null device that is not a PairedPeripheral makes the cast
        // throw ClassCastException.
        val pd: CliqPd? = connection.activeDevice as PairedPeripheral?
        if (pd == null) {
            logger.warning("No PD in connection.")
        } else {
            key = selectionRepository.nullSafeGetSelected(macAddress)
            val cliqKey: CliqKey? = pd.key
            // Only a non-null CliqKey replaces the stored key and triggers the backend refresh;
            // the PD becomes IDLE in the register either way.
            if (cliqKey != null) {
                key.cliqKey = cliqKey
                refreshAssociatedEntitiesFromServer(key)
            }
            keyContainerStatusRegister.setBlePdStatus(macAddress, BlePdStatus.IDLE)
        }

        // Post done-message to bus here
        EventBusProvider.post(BlePdUpdateSucceeded(macAddress))
    }

    /**
     * Refreshes every cylinder that depends on this key before refreshing the key itself. The key
     * is looked up by the PD's aaCode, mksName, gr and uid, and the affected cylinders come from
     * KeyUtil checked against the cylinder repository.
     */
    private fun refreshAssociatedEntitiesFromServer(blePd: BlePd) {
        try {
            // The cast to KeyDto throws ClassCastException if the repository returns another type,
            // and the DataProviderException handler below does not catch it.
            val key =
                keyRepository.nullSafeGet(blePd.aaCode, blePd.mksName, blePd.gr, blePd.uid)
                        as KeyDto

            val cylindersAffected = KeyUtil.getCylindersAffectedByKeyUpdate(key, cylinderRepository)

            for (cylinder in cylindersAffected) {
                cylinderRepository.refresh(cylinder.aaCode, cylinder.mksName, cylinder.gr, cylinder.uid)
            }
            keyRepository.refresh(blePd.aaCode, blePd.mksName, blePd.gr, blePd.uid)
        } catch (e: DataProviderException) {
            // A data-provider failure stops the remaining refreshes and is only logged as an
            // assertion; onUpdateSuccess still marks the PD IDLE and posts success.
            logger.assertion("Unexpected error when refreshing data from server.", e)
        }
    }

    companion object {
        private const val TAG = "BleCliqPdUpdateOperatio"
    }
}
