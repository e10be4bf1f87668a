package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.pd

/**
 * State of a "mcu" device.
 **/
enum class BlePdStatus {
    /**
     * MCU has been added but is not connected.
     */
    DISCONNECTED,

    /**
     * MCU is connecting or trying to connect.
     */
    CONNECTING,

    /**
     * Any setup specific for this type of MCU.
     */
    IDENTIFYING,

    /**
     * MCU is available for actions.
     */
    IDLE,

    /**
     * MCU is being updated.
     */
    UPDATING
}
