/*
 * Writes one message to a USB device repeatedly on a Handler until it is stopped, the attempt
 * limit is hit or a write throws. Each run counts an attempt, writes, and re-posts itself after
 * RESEND_PERIOD_MILLIS. Reaching MAX_ATTEMPTS posts a UsbPdWriteFailed event with WRITE_TIMEOUT
 * and stops.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.usb.pd;

import android.os.Handler;

import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.keyupdater.error.UsbError;
import com.assaabloy.stg.cliq.go.android.keyupdater.error.UsbErrorCode;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd.UsbPdWriteFailed;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.WriteNotPossibleException;

import java.util.Arrays;

class UsbMessageResenderRunnable implements Runnable {

    private static final String TAG = "UsbMessageResenderRunnable";

    private final Logger logger = new Logger(this, TAG);

    private final UsbDeviceHandler deviceHandler;

    private final String deviceId;

    private final Handler handler;

    private final byte[] message;

    /**
     * Counts writes made; it is never reset, so a stopped instance that is started again resumes
     * from the old count.
     */
    private int attempt;

    private boolean isRunning;

    UsbMessageResenderRunnable(UsbDeviceHandler deviceHandler, String deviceId, Handler handler, byte[] message) {
        this.deviceHandler = deviceHandler;
        this.deviceId = deviceId;
        this.handler = handler;
        // Copied so later changes to the caller's array do not alter the bytes being resent.
        this.message = Arrays.copyOf(message, message.length);
    }

    public void start() {
        isRunning = true;
        handler.post(this);
    }

    public void stop() {
        isRunning = false;
        // removeCallbacks drops any pending delayed run, and clearing isRunning stops a run
        // already in progress from re-posting.
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        resend();
    }

    private void resend() {
        logger.verbose("resend()");

        if (attempt >= UsbKeyResender.MAX_ATTEMPTS) {
            logger.info("Resent too many times. Stopping...");
            EventBusProvider.post(new UsbPdWriteFailed(deviceId, new UsbError(UsbErrorCode.WRITE_TIMEOUT)));
            stop();
        } else {
            if (attempt > 0) {
                logger.info("Resend called!");
            }
        }

        // Checked after the limit branch because stop() there clears isRunning, which skips the
        // write.
        if (isRunning) {
            attempt++;
            try {
                deviceHandler.write(deviceId, message);
                handler.postDelayed(this, UsbKeyResender.RESEND_PERIOD_MILLIS);
            } catch (WriteNotPossibleException e) {
                logger.verbose("Not possible to write. Cable unplugged? Stopping...", e);
                logger.warning("Not possible to write. Cable unplugged? Stopping...");
                stop();
            }
        }
    }
}
