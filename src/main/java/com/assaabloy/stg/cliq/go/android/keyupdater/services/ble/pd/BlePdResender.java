/*
 * Wraps a BleMessageResenderRunnable and exposes start and stop for it, logging each call. The
 * second constructor builds the runnable from the device handler, MAC address, Android Handler and
 * the message bytes to resend.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.pd;

import android.os.Handler;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;

/** Responsible for resending BLE messages to PDs */
public class BlePdResender {

    static final int MAX_ATTEMPTS = 6;

    /**
     * Given in milliseconds: 1000 * 5 gives 5000, that is five seconds.
     */
    static final long RESEND_PERIOD_MILLIS = 1000 * 5;

    private static final String TAG = "BlePdResender";

    private final Logger logger = new Logger(this, TAG);

    private final BleMessageResenderRunnable runnable;

    BlePdResender(BleMessageResenderRunnable runnable) {
        this.runnable = runnable;
    }

    BlePdResender(BleDeviceHandler deviceHandler,
                         String macAddress,
                         Handler timeoutHandler,
                         byte[] msgToResend) {

        this(new BleMessageResenderRunnable(deviceHandler,
            macAddress,
            timeoutHandler,
            msgToResend
        ));
    }

    /** Start message resending. */
    public void start() {
        logger.debug("start()");
        runnable.start();
    }

    /** Stop message re-sending */
    void stop() {
        logger.debug("stop()");
        runnable.stop();
    }

}
