/*
 * Contract for starting Bluetooth scanning at a chosen intensity and for stopping it.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble;

interface BleScanActivatable {

    void startScanning(BleScanMode mode);

    void stopScanning();
}
