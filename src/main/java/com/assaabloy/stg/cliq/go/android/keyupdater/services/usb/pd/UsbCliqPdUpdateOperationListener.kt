/*
 * Handles the outcome of a USB PD update. On failure it looks up the UsbPd by serial number and
 * drops the event if the device is disconnected or still identifying. Otherwise it marks the
 * device ERROR, posts status and UpdateFailed events, shows a dialog that matches the error type,
 * and schedules a return to IDENTIFIED on a background handler. On success it stores the key from
 * the connection config, refreshes the key and its affected cylinders from the server, sets the
 * register's status to IDLE and posts UsbPdUpdateSucceeded.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.usb.pd

import android.os.Handler

import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.R
import com.assaabloy.stg.cliq.go.android.TemporaryUsbOnlyCliqErrorFormatter
import com.assaabloy.stg.cliq.go.android.dataprovider.CylinderRepository
import com.assaabloy.stg.cliq.go.android.dataprovider.DataProviderException
import com.assaabloy.stg.cliq.go.android.dataprovider.KeyRepository
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository
import com.assaabloy.stg.cliq.go.android.domain.AbstractKeyContainer.State
import com.assaabloy.stg.cliq.go.android.domain.CylinderDto
import com.assaabloy.stg.cliq.go.android.domain.KeyContainerId
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.domain.UnmodifiableRepository
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.external.CliqKeyStatusUpdated
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.external.UpdateFailed
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd.UsbPdUpdateSucceeded
import com.assaabloy.stg.cliq.go.android.keyupdater.services.RefreshStatusAfterErrorRunnable
import com.assaabloy.stg.cliq.go.android.keyupdater.services.UsbPd
import com.assaabloy.stg.cliq.go.android.keyupdater.services.UsbPdRepositoryFactory
import com.assaabloy.stg.cliq.go.android.keyupdater.state.KeyContainerStatusRegister
import com.assaabloy.stg.cliq.go.android.keyupdater.util.BackgroundThreadHandler
import com.assaabloy.stg.cliq.go.android.main.dialog.event.ErrorDialogGenerator
import com.assaabloy.stg.cliq.go.android.main.util.KeyUtil

import client.backend.BackendError
import d.a.a.a.e.usb.UsbCliqPd
import d.a.a.a.e.usb.UsbPdConnection
import usb.pd.update.UsbPdUpdateError
import usb.pd.update.UsbPdUpdateError.ErrorType
import usb.pd.update.UsbPdUpdateOperation

import java.util.Locale

/**
 * Delay before RefreshStatusAfterErrorRunnable runs after a failure: 5000 ms, which is five
 * seconds.
 */
private const val stateTransitionTimeInMillis = 5000L

open class UsbCliqPdUpdateOperationListener(private val keyContainerStatusRegister: KeyContainerStatusRegister) : UsbPdUpdateOperation.UpdateListener {

    private val logger = Logger(this, TAG)

    private val backgroundThreadHandler: Handler = BackgroundThreadHandler.getInstance()
    private val usbPdRepository: UnmodifiableRepository<String, UsbPd> = UsbPdRepositoryFactory.getRepository()

    private val cylinderRepository: Repository<CylinderDto> = CylinderRepository
    private val keyRepository: Repository<KeyDto> = KeyRepository

    /**
     * The server error dialog gets the backend's HTTP status and endpoint and is tied to the
     * UsbPd's own id.
     */
    private fun onServerFailure(usbPd: UsbPd, backendError: BackendError, errorCode: String) {
        val status = backendError.httpResponseCode
        val keyContainerId = usbPd.id
        val serverEndpoint = backendError.endpoint
        EventBusProvider.post(ErrorDialogGenerator.createDialogEvent(keyContainerId, serverEndpoint, status, errorCode))
    }

    /**
     * For USB-side errors the dialog is keyed by a container id built from the serial number and
     * shows the given string resource.
     */
    private fun onUsbError(containerId: String, resourceId: Int, errorCode: String) {
        val keyContainerId = KeyContainerId.forUsbPd(containerId)
        val errorDialogEvent = ErrorDialogGenerator
            .createDialogEvent(keyContainerId, resourceId, errorCode)
        EventBusProvider.post(errorDialogEvent)
    }

    /**
     * The affected cylinders are looked up from the key as fetched before its own refresh and are
     * refreshed first; the key is refreshed last. A DataProviderException stops the remaining
     * refreshes and is only logged, so onUpdateSuccess still goes on to set IDLE.
     */
    private fun refreshAssociatedEntitiesFromServer(usbPd: UsbPd) {
        try {
            val key = keyRepository.nullSafeGet(usbPd.aaCode, usbPd.mksName, usbPd.gr, usbPd.uid)
            KeyUtil.getCylindersAffectedByKeyUpdate(key, cylinderRepository)
                .forEach {
                    cylinderRepository.refresh(it.aaCode, it.mksName, it.gr, it.uid)
                }
            keyRepository.refresh(usbPd.aaCode, usbPd.mksName, usbPd.gr, usbPd.uid)
        } catch (e: DataProviderException) {
            logger.assertion("Unexpected error when refreshing data from server.", e)
        }
    }


    companion object {

        private const val TAG = "UsbCliqPdUpdateOperatio"

        /**
         * A SERVER error must carry a BackendError. A null one throws IllegalArgumentException out
         * of onUpdateFailure after the status events are posted and before the delayed refresh is
         * scheduled.
         */
        private fun requireBackendError(error: UsbPdUpdateError): BackendError {
            val backendError = error.backendError ?: throw IllegalArgumentException("BackendError must not be null for a server error!")
            return backendError
        }

    }

    override fun onUpdateFailure(connection: UsbPdConnection, error: UsbPdUpdateError) {
        logger.warning(String.format(Locale.ROOT, "onUpdateFailure(connection=[%s], error=[%s])", connection, error))

        val serialNumber = connection.serialNumber
        val usbPd = usbPdRepository.nullSafeGet(serialNumber)
        // In these two states the failure is not reported at all: the status is not changed, no
        // dialog is shown and no delayed refresh is scheduled.
        if (usbPd.status == State.DISCONNECTED || usbPd.status == State.IDENTIFYING) {
            logger.warning(String.format("Device [%s] is disconnected (key removed prematurely?). Ignoring event...", usbPd))
            return
        }

        // The status is set before the status event is built from usbPd.
        usbPd.status = State.ERROR
        EventBusProvider.post(CliqKeyStatusUpdated.forUsbPd(usbPd))
        val usbContainerId = KeyContainerId.forUsbPd(serialNumber)
        EventBusProvider.post(UpdateFailed(usbContainerId))

        val errorCode = TemporaryUsbOnlyCliqErrorFormatter.simpleFormat(error)
        // USB_TIMEOUT, USB_DISCONNECTED and NO_KEY all show the no-key-connected message.
        // UNLICENSED_MKS throws, so no delayed refresh is scheduled for it. Any other type shows
        // no dialog but still gets the refresh below.
        when (error.type) {
            ErrorType.UNKNOWN -> onUsbError(serialNumber, R.string.generic_error_unknown, errorCode)
            ErrorType.SERVER -> onServerFailure(usbPd, requireBackendError(error), errorCode)
            ErrorType.USB_DISCONNECTED, ErrorType.USB_TIMEOUT, ErrorType.NO_KEY -> onUsbError(serialNumber, R.string.com_no_key_connected, errorCode)
            ErrorType.UNLICENSED_MKS -> throw IllegalStateException("Unexpected license error!")
            else -> {
                // Ignore..
            }
        }

        // Reached by every failure that does not return or throw earlier. After 5000 ms the
        // runnable runs on the background handler with this UsbPd and State.IDENTIFIED.
        backgroundThreadHandler.postDelayed(RefreshStatusAfterErrorRunnable(usbPd, State.IDENTIFIED),
            stateTransitionTimeInMillis )
    }

    override fun onUpdateSuccess(connection: UsbPdConnection) {
        logger.info(String.format(Locale.ROOT, "onUpdateSuccess(connection=[%s])", connection))
        val serialNumber = connection.serialNumber
        // The config is cast to a nullable UsbCliqPd. A null config skips the key copy and the
        // status reset, but UsbPdUpdateSucceeded is still posted below.
        val usbCliqPd = connection.config as UsbCliqPd?
        if (usbCliqPd == null) {
            logger.warning("No PD in connection.")
        } else {
            val usbPd = usbPdRepository.nullSafeGet(serialNumber)
            val cliqKey = usbCliqPd.key
            // With no key in the config, nothing is refreshed from the server and only the
            // register status is reset.
            if (cliqKey != null) {
                usbPd.setCliqKey(cliqKey)

                // After a successful key update the key and its affected cylinders may have
                // changed on the server too, so refresh them.
                refreshAssociatedEntitiesFromServer(usbPd)
            }
            // This goes to the register as a UsbPdStatus, separate from the State field on the
            // UsbPd that onUpdateFailure sets.
            keyContainerStatusRegister.setUsbPdStatus(serialNumber, UsbPdStatus.IDLE)
        }

        // Posted on both branches, including when the connection carried no PD.
        EventBusProvider.post(UsbPdUpdateSucceeded(serialNumber))
    }


}
