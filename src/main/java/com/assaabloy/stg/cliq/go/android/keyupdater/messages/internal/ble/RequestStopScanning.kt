/*
 * Empty class with no data; equality is by identity, as for any object.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble

class RequestStopScanning {
}
