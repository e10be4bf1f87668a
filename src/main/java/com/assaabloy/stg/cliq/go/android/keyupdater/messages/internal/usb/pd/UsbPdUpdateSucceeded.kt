/*
 * Event for a serial number whose equality, hashing and text come from UsbDeviceEvent.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd

class UsbPdUpdateSucceeded(serialNumber: String) : UsbDeviceEvent(serialNumber) {
    companion object {
        private const val serialVersionUID = 8875206702581751685L
    }
}
