/*
 * Event holding only a serial number, with UsbDeviceEvent's equality and hashing.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd

class UsbPdScanFound(serialNumber: String) : UsbDeviceEvent(serialNumber) {
    companion object {
        private const val serialVersionUID = -8137555661727302127L
    }
}
