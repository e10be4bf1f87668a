/*
 * Thin start and stop wrapper around a UsbMessageResenderRunnable, which reads the two limits
 * below: at most MAX_ATTEMPTS writes spaced RESEND_PERIOD_MILLIS apart.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.usb.pd;

import android.os.Handler;

import com.assaabloy.stg.cliq.android.common.util.log.Logger;

public class UsbKeyResender {

    /**
     * With 6 attempts and 1000 ms, the message is written six times, and the seventh run, about
     * 6000 ms after the first, posts a write timeout instead.
     */
    static final int MAX_ATTEMPTS = 6;

    public static final long RESEND_PERIOD_MILLIS = 1000;

    private static final String TAG = "UsbKeyResender";

    private final Logger logger = new Logger(this, TAG);

    private final UsbMessageResenderRunnable runnable;

    UsbKeyResender(UsbMessageResenderRunnable usbMessageResenderRunnable) {
        runnable = usbMessageResenderRunnable;
    }

    UsbKeyResender(UsbDeviceHandler deviceHandler, String serialNumber, Handler handler, byte[] message) {
        this(new UsbMessageResenderRunnable(deviceHandler, serialNumber, handler, message));
    }

    public void start() {
        logger.debug("start()");
        runnable.start();
    }

    public void stop() {
        logger.debug("stop()");
        runnable.stop();
    }
}
