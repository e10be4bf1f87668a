/*
 * Writes bytes to the device with a given serial number, either once, which may throw, or with
 * resending.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.usb.pd;

import com.assaabloy.stg.cliq.go.android.keyupdater.services.WriteNotPossibleException;

interface UsbDeviceHandler {

    void write(String serialNumber, byte[] message) throws WriteNotPossibleException;

    void writeWithResend(String serialNumber, byte[] message);
}
