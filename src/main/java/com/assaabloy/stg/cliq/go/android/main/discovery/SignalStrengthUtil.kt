package com.assaabloy.stg.cliq.go.android.main.discovery

import com.assaabloy.stg.cliq.go.android.R

import app.ble.cliq.pairing.BlePeripheral

object SignalStrengthUtil {

    /**
     * Find out which signal strength icon to show based on RSSI value.
     */
    private fun getSignalStrengthResId(rssi: Int): Int {

        // Thresholds use strict greater-than, so -67 falls to ic_signal_3 and anything at or below
        // -90 falls to ic_signal_0.
        return if (rssi > -67) {
            R.drawable.ic_signal_4
        } else if (rssi > -70) {
            R.drawable.ic_signal_3
        } else if (rssi > -80) {
            R.drawable.ic_signal_2
        } else if (rssi > -90) {
            R.drawable.ic_signal_1
        } else {
            R.drawable.ic_signal_0
        }
    }

    /**
     * An unpaired device is given the weakest signal, as if it were too far away to connect with.
     */
    fun getSignalStrengthResId(pd: BlePeripheral): Int {
        // -100 is below every threshold, so an unpaired device always gets ic_signal_0, whatever
        // its RSSI.
        val rssi = if (pd.isPaired) pd.rssi else -100
        return getSignalStrengthResId(rssi)
    }
}
