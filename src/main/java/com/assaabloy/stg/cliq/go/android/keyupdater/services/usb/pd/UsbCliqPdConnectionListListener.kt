/*
 * Listens to a USB connection registry and turns attach and detach into event-bus messages.
 * onAdded posts UsbPdScanFound only when the connection's serial number is not yet a key in the
 * UsbPd repository, so an already known device raises no event. onRemoved posts UsbDeviceDetached
 * for every removal without checking the repository.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.usb.pd

import com.assaabloy.stg.cliq.go.android.EventBusProvider
import com.assaabloy.stg.cliq.go.android.domain.UnmodifiableRepository
import com.assaabloy.stg.cliq.go.android.domain.log.Logger
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd.UsbDeviceDetached
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd.UsbPdScanFound
import com.assaabloy.stg.cliq.go.android.keyupdater.services.UsbPd
import com.assaabloy.stg.cliq.go.android.keyupdater.services.UsbPdRepositoryFactory

import d.a.a.a.e.usb.ConnectionRegistry
import d.a.a.a.e.usb.UsbPdConnection
import usb.state.ConnectionInfo

class UsbCliqPdConnectionListListener : ConnectionRegistry.Listener {

    private val logger = Logger(this, TAG)

    /**
     * Fetched once when the listener is constructed; it is keyed by serial number.
     */
    private val usbPdRepository: UnmodifiableRepository<String, UsbPd> = UsbPdRepositoryFactory.getRepository()

    /**
     * Takes any ConnectionInfo, so the check needs nothing but the serial number. It returns true
     * when the repository has no entry under that number.
     */
    private fun isNewUsbPd(connection: ConnectionInfo<*>): Boolean {
        return !usbPdRepository.contains(connection.serialNumber)
    }

    override fun onAdded(connection: UsbPdConnection) {
        logger.debug(String.format("onAdded(connection=[%s])", connection))
        if (isNewUsbPd(connection)) {
            EventBusProvider
                .post(UsbPdScanFound(connection.serialNumber))
        }
    }

    override fun onRemoved(connection: UsbPdConnection) {
        logger.debug(String.format("onRemoved(connection=[%s])", connection))
        EventBusProvider.post(UsbDeviceDetached(connection.serialNumber))
    }

    companion object {
        private const val TAG: String = "UsbCliqPdConnectionList"
    }

}
