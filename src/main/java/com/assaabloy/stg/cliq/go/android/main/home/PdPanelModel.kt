/*
 * Gathers in one object the lookups the PD panel needs, and keeps no state beyond its four
 * injected collaborators. It finds a live BLE peripheral by MAC address or a live USB device by
 * serial number, reads each container's update status from the status register, and fetches key
 * records from the repository. Every method is a single delegation.
 */
package com.assaabloy.stg.cliq.go.android.main.home

import androidx.annotation.Nullable
import app.cache.notify.MacAddress
import app.ble.cliq.pairing.BlePeripheral
import app.ble.cliq.pairing.PeripheralManagerProvider
import app.key.CliqIdentity
import d.a.a.a.e.usb.ConnectionManager
import d.a.a.a.e.usb.UsbPdConnection
import com.assaabloy.stg.cliq.go.android.dataprovider.Repository
import com.assaabloy.stg.cliq.go.android.domain.KeyDto
import com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.pd.BlePdStatus
import com.assaabloy.stg.cliq.go.android.keyupdater.services.usb.pd.UsbPdStatus
import com.assaabloy.stg.cliq.go.android.keyupdater.state.KeyContainerStatusRegister

class PdPanelModel internal constructor(
    private val bleCliqPdConnectionManager: PeripheralManagerProvider,
    private val usbCliqPdConnectionManager: ConnectionManager,
    private val keyContainerStatusRegister: KeyContainerStatusRegister,
    private val keyDtoRepository: Repository<KeyDto>
) {
    /**
     * Takes a nullable address, but the !! throws NullPointerException on null, so callers must
     * pass a real address. A null peripheral from the provider is returned unchanged.
     */
    @Nullable
    fun getBlePdConnection(macAddress: MacAddress?): BlePeripheral? {
        return bleCliqPdConnectionManager.getPeripheral(macAddress!!)
    }

    fun getBlePdStatus(macAddress: MacAddress): BlePdStatus {
        return keyContainerStatusRegister.getBlePdStatus(macAddress)
    }

    @Nullable
    fun getKeyDto(cliqIdentity: CliqIdentity?): KeyDto? {
        return keyDtoRepository[cliqIdentity]
    }

    /**
     * Same contract as the BLE lookup: the serial number must be non-null, but the device found
     * may be null.
     */
    @Nullable
    fun getUsbPdConnection(serialNumber: String?): UsbPdConnection? {
        return usbCliqPdConnectionManager.getDevice(serialNumber!!)
    }

    fun getUsbPdStatus(serialNumber: String): UsbPdStatus {
        return keyContainerStatusRegister.getUsbPdStatus(serialNumber)
    }
}
