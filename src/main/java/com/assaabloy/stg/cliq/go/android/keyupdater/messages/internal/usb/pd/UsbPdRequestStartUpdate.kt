/*
 * Event keyed by serial number that relies on UsbDeviceEvent for equality and hashing.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd

class UsbPdRequestStartUpdate(serialNumber: String) : UsbDeviceEvent(serialNumber) {
    companion object {
        private const val serialVersionUID = 4470037570528264345L
    }
}
