/*
 * One-letter device codes that FormattedErrorBuilder puts into error entries.
 */
package com.assaabloy.stg.cliq.go.android

enum class CliqErrorDevice(val code: String) {
    BLE_KEY("K"),
    BLE_PD("P"),
    USB_PD("U"),
    OTHER("X")
}
