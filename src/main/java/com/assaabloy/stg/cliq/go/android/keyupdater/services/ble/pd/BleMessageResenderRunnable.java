/*
 * Repeats one write to a device on an Android Handler every five seconds, up to a fixed limit.
 * start() marks it running and posts it. Each run writes once and schedules itself again. stop()
 * clears the flag and removes pending runs. Failure is reported on the event bus as
 * GattBlePdWriteFailed.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.pd;

import android.os.Handler;

import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.keyupdater.error.BleError;
import com.assaabloy.stg.cliq.go.android.keyupdater.error.BleErrorCode;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.pd.GattBlePdWriteFailed;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.WriteNotPossibleException;

import java.util.Arrays;

/**
 * A Runnable that resends a message until it is stopped or too many attempts have been made.
 */
class BleMessageResenderRunnable implements Runnable {
    private static final String TAG = "BleMessageResenderRunnable";
    private final Logger logger = new Logger(this, TAG);
    private final BleDeviceHandler deviceHandler;
    private final String macAddress;
    private final Handler handler;
    private final byte[] message;
    private int attempt;
    private boolean isRunning;

    BleMessageResenderRunnable(BleDeviceHandler deviceHandler, String macAddress, Handler handler, byte[] message) {
        this.deviceHandler = deviceHandler;
        this.macAddress = macAddress;
        this.handler = handler;
        // The message is copied so that later changes to the caller's array do not alter what is
        // resent.
        this.message = Arrays.copyOf(message, message.length);
    }

    @Override
    public void run() {
        resend();
    }

    private void resend() {
        logger.verbose("resend()");
        // Trace: runs with attempt 0 to 5 each write, which gives six writes in total. The run
        // that finds attempt 6 posts WRITE_TIMEOUT about 30 seconds after the first write. Its
        // stop() clears isRunning, so no seventh write follows.
        if (attempt >= 6) {
            logger.info("Resent too many times. Stopping...");
            EventBusProvider.post(new GattBlePdWriteFailed(macAddress, new BleError(BleErrorCode.WRITE_TIMEOUT)));
            stop();
        } else if (attempt > 0) {
            logger.info("Resend called!");
        }

        // Do not write again once stopped
        if (isRunning) {
            attempt++;
            try {
                deviceHandler.write(macAddress, message);
                // Rescheduling happens only after a successful write; a WriteNotPossibleException
                // ends the cycle immediately with WRITE_ERROR instead of a timeout.
                handler.postDelayed(this, 5 * 1000);
            } catch (WriteNotPossibleException e) {
                logger.verbose("Not possible to write. Stopping...", e);
                logger.warning("Not possible to write. Stopping...");
                EventBusProvider.post(new GattBlePdWriteFailed(macAddress, new BleError(BleErrorCode.WRITE_ERROR)));
                stop();
            }
        }
    }

    public void start() {
        isRunning = true;
        handler.post(this);
    }

    /**
     * Removing callbacks cancels the pending delayed run; the isRunning flag also blocks a write
     * from any run that still executes.
     */
    public void stop() {
        isRunning = false;
        handler.removeCallbacks(this);
    }
}
