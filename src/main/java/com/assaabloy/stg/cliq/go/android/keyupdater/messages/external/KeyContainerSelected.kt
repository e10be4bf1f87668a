/*
 * Event saying a key container was selected. It can be created only through the two factories,
 * which wrap a BLE MAC address or a USB serial number into a KeyContainerId.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.messages.external

import app.cache.notify.MacAddress
import com.assaabloy.stg.cliq.go.android.domain.KeyContainerId
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.GenericDeviceEvent

/**
 * The private constructor makes callers use blePd or usbPd, so the id's kind always matches how
 * the event was built.
 */
class KeyContainerSelected private constructor(id: KeyContainerId) : GenericDeviceEvent(id) {
    companion object {
        fun blePd(macAddress: MacAddress): KeyContainerSelected = KeyContainerSelected(KeyContainerId.forBlePd(macAddress))

        fun usbPd(serialNumber: String): KeyContainerSelected = KeyContainerSelected(KeyContainerId.forUsbPd(serialNumber))
    }
}
