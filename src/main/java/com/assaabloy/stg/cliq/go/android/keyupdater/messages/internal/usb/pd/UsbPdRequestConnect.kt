/*
 * Event keyed by a serial number; all behaviour comes from UsbDeviceEvent.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd

class UsbPdRequestConnect(serialNumber: String) : UsbDeviceEvent(serialNumber) {
    companion object {
        private const val serialVersionUID = -4599301284103308039L
    }
}
