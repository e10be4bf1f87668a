/*
 * USB event for a serial number that inherits equality, hashing and text from UsbDeviceEvent.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd

class UsbDeviceAttached(serialNumber: String) : UsbDeviceEvent(serialNumber) {
    companion object {
        private const val serialVersionUID = 1426085009727454607L
    }
}
