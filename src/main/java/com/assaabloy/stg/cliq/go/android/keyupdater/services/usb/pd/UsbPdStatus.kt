/*
 * USB PD phases; UsbPdService acts on some and logs others.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.usb.pd

enum class UsbPdStatus {
    DISCONNECTED,
    CONNECTING,
    IDENTIFYING,
    IDLE,
    UPDATING,
    EMPTY
}
