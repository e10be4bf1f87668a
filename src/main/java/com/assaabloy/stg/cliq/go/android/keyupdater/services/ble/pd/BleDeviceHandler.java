/*
 * Per-device BLE operations keyed by MAC address: disconnect, a single write that may fail, and a
 * write with resending.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.pd;

import com.assaabloy.stg.cliq.go.android.keyupdater.services.WriteNotPossibleException;

interface BleDeviceHandler {
    boolean disconnect(String macAddress);

    void write(String macAddress, byte[] message) throws WriteNotPossibleException;

    void writeWithResend(String macAddress, byte[] message);
}
