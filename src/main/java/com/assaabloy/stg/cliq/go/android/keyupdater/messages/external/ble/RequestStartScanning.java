/*
 * Message class with no fields; receivers act on its type alone.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.messages.external.ble;

public class RequestStartScanning {
}
