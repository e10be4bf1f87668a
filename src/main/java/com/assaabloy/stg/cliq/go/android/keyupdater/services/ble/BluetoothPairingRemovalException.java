/*
 * Checked exception that wraps either an underlying cause or a plain text message.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble;

public class BluetoothPairingRemovalException extends Exception {

    public BluetoothPairingRemovalException(Throwable cause) {
        super(cause);
    }

    public BluetoothPairingRemovalException(String s) {
        super(s);
    }
}
