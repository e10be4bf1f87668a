package com.assaabloy.stg.cliq.go.android.keyupdater.services.usb.pd.v2;

import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd.MessageFromUsbDevice;

/**
 * Reads the XferBulk Device to Host Endpoint for incoming data.
 * When data is found, an event is posted on the event bus.
 * @see MessageFromUsbDevice
 */
public class UsbPdThreadReader extends Thread {

    private static final String TAG = "UsbPdThreadReader";

    private static final int READ_SLEEP_IN_MILLIS = 100;

    private final Logger logger = new Logger(this, TAG);

    private final String serialNumber;
    private final UsbPdHardwareAbstractionLayer usbPdHardwareAbstractionLayer;
    private final int readSleepInMillis;

    private volatile boolean readThread = true;

    UsbPdThreadReader(String serialNumber, UsbPdHardwareAbstractionLayer usbPdHardwareAbstractionLayer, int readSleepInMillis) {
        this.serialNumber = serialNumber;
        this.usbPdHardwareAbstractionLayer = usbPdHardwareAbstractionLayer;
        this.readSleepInMillis = readSleepInMillis;
    }

    UsbPdThreadReader(String serialNumber, UsbPdHardwareAbstractionLayer usbPdHardwareAbstractionLayer) {
        this(serialNumber, usbPdHardwareAbstractionLayer, READ_SLEEP_IN_MILLIS);
    }

    void stopRead() {
        readThread = false;
    }

    @Override
    public void run() {

        logger.debug("run()");

        // The flag starts as true, so a stopRead issued before the thread starts is kept.

        // Each cycle sleeps readSleepInMillis (100 ms by default) and then reads. With read's 1000
        // ms timeout, an idle cycle takes up to about 1.1 s.
        while (shouldRun()) {
            try {
                sleep();

            } catch (InterruptedException e) {
                logger.assertion("Sleep was interrupted", e);
                // The restored interrupt status makes every later Thread.sleep throw at once. The
                // loop then keeps reading without pausing, and only stopRead ends it.
                Thread.currentThread().interrupt();
            }

            readAndPostEventWhenThereIsData();
        }
    }

    boolean shouldRun() {
        return readThread;
    }

    void sleep() throws InterruptedException {
        Thread.sleep(readSleepInMillis);
    }

    /**
     * A PdConnectionNotOpenException (stopDevice closed the connection while this thread slept)
     * ends the loop.
     */
    private void readAndPostEventWhenThereIsData() {

        byte[] readDataBuffer = {};
        try {
            readDataBuffer = usbPdHardwareAbstractionLayer.read();

        } catch (IllegalArgumentException e1) {
            logger.error("Error reading cliq command, cable unplugged?", e1);
        } catch (UsbPdHardwareAbstractionLayer.PdConnectionNotOpenException e2) {
            readThread = false;
        }
        // Empty reads post nothing.
        if (readDataBuffer.length > 0) {
            EventBusProvider.post(new MessageFromUsbDevice(serialNumber, readDataBuffer));
        }
    }
}
