package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble;

/**
 * A item indicating how intense Bluetooth scanning should be executed.
 */
enum BleScanMode {

    /**
     * LollipopBleScanActivator maps each value to one Android ScanSettings scan mode.
     */
    LOW_POWER,
    MED_POWER,
    HI_POWER
}
