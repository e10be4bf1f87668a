/*
 * Manages one USB device session. initiateDevice tears down any earlier session, builds and opens
 * a hardware layer for the new device, starts a reader thread that polls it, and then posts
 * UsbDeviceInitiated. stopDevice stops the reader and closes the layer. sendToDevice works only
 * between a successful initiateDevice and the next stopDevice.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.usb.pd.v2;

import android.hardware.usb.UsbDevice;

import com.assaabloy.stg.cliq.android.common.util.ByteUtil;
import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd.UsbDeviceInitiated;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.UsbPd;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.WriteNotPossibleException;

public class UsbPdManager {

    private static final String TAG = "UsbPdManager";

    private final Logger logger = new Logger(this, TAG);

    private UsbPdHardwareAbstractionLayer usbPdHardwareAbstractionLayer;

    private boolean isReaderStarted;

    private UsbPdThreadReader usbThreadReader;


    public void initiateDevice(UsbDevice usbDevice) throws InitializationFailedException {

        logger.debug(String.format("initiateDevice(usbDevice=[%s])", usbDevice));
        // Stopping first means a new device never shares a reader or connection with the previous
        // one, and isReaderStarted is reset to false.
        stopDevice();
        usbPdHardwareAbstractionLayer = getNewUsbPdHardwareAbstractionLayer(usbDevice);

        // When open() returns false, no event is posted. A missing endpoint instead escapes as an
        // unchecked exception from open().
        if (!usbPdHardwareAbstractionLayer.open()) {
            throw new InitializationFailedException("Could not open HAL.");

        } else if (isReaderStarted) {
            logger.debug("thread already started");

        } else {
            isReaderStarted = true;
            startUsbReader();
        }

        EventBusProvider.post(new UsbDeviceInitiated(UsbPd.getSerialNumber(usbDevice)));
    }

    public void stopDevice() {
        logger.debug("stopDevice()");

        if (usbThreadReader != null) {
            // This only clears the reader's flag without joining the thread. A read attempted
            // after the close below ends the thread's loop through PdConnectionNotOpenException.
            usbThreadReader.stopRead();
        }

        // close() throws on a layer that is not open, hence the isOpen check.
        if (usbPdHardwareAbstractionLayer != null && usbPdHardwareAbstractionLayer.isOpen()) {
            usbPdHardwareAbstractionLayer.close();
        }

        usbThreadReader = null;
        usbPdHardwareAbstractionLayer = null;

        isReaderStarted = false;
    }

    public void sendToDevice(byte[] bytes) throws WriteNotPossibleException {

        // Every failed precondition is reported as WriteNotPossibleException rather than as the
        // layer's own exceptions.
        if (bytes == null) {
            throw new WriteNotPossibleException("bytes must not be null");
        } else {
            logger.debug(String.format("sendToDevice(bytes=[%s])", ByteUtil.toHexString(bytes)));
        }

        if (usbPdHardwareAbstractionLayer == null) {
            throw new WriteNotPossibleException("usbPdHardwareAbstractionLayer must not be null");
        }


        if (!usbPdHardwareAbstractionLayer.isOpen()) {
            throw new WriteNotPossibleException("usbPdHardwareAbstractionLayer must be open");
        }

        usbPdHardwareAbstractionLayer.write(bytes);
    }

    /**
     * Package-private factory that a subclass can override, as can getNewUsbPdThreadReader.
     */
    UsbPdHardwareAbstractionLayer getNewUsbPdHardwareAbstractionLayer(UsbDevice usbDevice) {
        return new UsbPdHardwareAbstractionLayer(usbDevice);
    }

    UsbPdThreadReader getNewUsbPdThreadReader() {
        return new UsbPdThreadReader(usbPdHardwareAbstractionLayer.getSerialNumber(), usbPdHardwareAbstractionLayer);
    }

    private void startUsbReader() {

        logger.debug("startUsbReader()");

        usbThreadReader = getNewUsbPdThreadReader();
        usbThreadReader.start();
    }



    public static class InitializationFailedException extends Exception {
        InitializationFailedException(String message) {
            super(message);
        }
    }

}
