/*
 * Inherits UsbDeviceEvent's equality, whose class check keeps it unequal to an attach event with
 * the same serial.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd

class UsbDeviceDetached(serialNumber: String) : UsbDeviceEvent(serialNumber) {
    companion object {
        private const val serialVersionUID = -2996299670063269319L
    }
}
