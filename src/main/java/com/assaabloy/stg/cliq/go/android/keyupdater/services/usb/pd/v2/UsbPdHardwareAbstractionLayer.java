/*
 * Wraps one USB device for raw byte exchange through the interface at index 1. open() opens a
 * connection, claims that interface and sends two vendor control transfers that set the data
 * format and the rate. It then sorts the interface's bulk endpoints into one IN and one OUT
 * endpoint. write() and read() move bytes over those endpoints, and close() releases the
 * interface. The connectionOpen flag is the shared state that write, read and close check through
 * verifyOpen, so they must follow a successful open().
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.usb.pd.v2;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.assaabloy.stg.cliq.android.common.util.ByteUtil;
import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.UsbPd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.apache.commons.lang3.Validate;

class UsbPdHardwareAbstractionLayer {

    private static final String TAG = "UsbPdHardwareAbstractionLayer";

    /**
     * Timeout in milliseconds for each bulk transfer, as Android's bulkTransfer takes it.
     */
    static final int TIMEOUT = 1000;

    /**
     * One read returns at most this many bytes, trimmed to what actually arrived.
     */
    static final int RAW_BUFFER_LENGTH = 4096;


    static final int SET_DATA_REQUEST_TYPE = 0x40;
    static final int SET_DATA = 0x04;
    static final int SET_BAUD_RATE = 0x03;

    static final int DATA_BIT_8_NO_PARITY_STOP_BIT_1_TX_OFF = 8;

    static final int BAUD_RATE_115200 = 26;


    private static final int MINIMUM_INTERFACE_COUNT = 2;
    private static final boolean FORCE_CLAIM = true;
    /**
     * The constructor requires at least two interfaces so that this index exists.
     */
    private static final int FIRST_USB_INDEX = 1;

    private final Logger logger = new Logger(this, TAG);

    private final UsbDevice device;
    private final UsbManager usbManager;
    private final UsbInterface usbInterface;

    private UsbDeviceConnection connection;

    private UsbEndpoint endpointHostToDevice;
    private UsbEndpoint endpointDeviceToHost;

    /**
     * Set when open() obtains a connection, and cleared by close() or by a failed endpoint check.
     */
    private boolean connectionOpen;

    UsbPdHardwareAbstractionLayer(UsbDevice device) {
        this(device, (UsbManager) ContextProvider.getSystemService(Context.USB_SERVICE));
    }

    UsbPdHardwareAbstractionLayer(UsbDevice device, UsbManager usbManager) {

        Validate.notNull(device);
        Validate.isTrue(device.getInterfaceCount() >= MINIMUM_INTERFACE_COUNT);

        Validate.notNull(usbManager);

        this.device = device;
        this.usbManager = usbManager;

        usbInterface = this.device.getInterface(FIRST_USB_INDEX);
    }


    public boolean open() {

        logger.debug("open()");

        boolean isOpen = false;

        connection = usbManager.openDevice(device);
        // A null connection means the device could not be opened, so open() returns false and
        // connectionOpen keeps its previous value.
        if (connection != null) {

            connectionOpen = true;
            // With force set, Android detaches any kernel driver bound to the interface before
            // claiming it.
            connection.claimInterface(usbInterface, FORCE_CLAIM);

            final byte[] rawByte = null;

            final int index = 0;

            final int dataBit8NoParityStopBit1 = 8;


            // sets format
            connection.controlTransfer(

                    SET_DATA_REQUEST_TYPE,
                    SET_DATA,
                    dataBit8NoParityStopBit1,
                    index,
                    rawByte,
                    index,
                    index);

            final int baudRate115200 = 26;
            // sets baudrate
            connection.controlTransfer(
                    SET_DATA_REQUEST_TYPE,
                    SET_BAUD_RATE,
                    baudRate115200,
                    index,
                    rawByte,
                    index,
                    index);

            final Collection<UsbEndpoint> usbEndpoints = getXferBulkUsbEndpoints();

            // Each IN bulk endpoint overwrites endpointDeviceToHost and each other one overwrites
            // endpointHostToDevice, so the last one found in each direction wins.
            for (UsbEndpoint endpoint : usbEndpoints) {
                if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                    endpointDeviceToHost = endpoint;
                } else {
                    endpointHostToDevice = endpoint;
                }
            }

            // Both directions are required. Otherwise the interface is released and the connection
            // closed before throwing, so no half-open connection remains.
            if (endpointDeviceToHost != null && endpointHostToDevice != null) {
                isOpen = true;

            } else {
                connection.releaseInterface(usbInterface);
                connection.close();
                connectionOpen = false;
                throw new PdConnectionRequirementsNotSatisfiedException();
            }
        }

        return isOpen;
    }

    private Collection<UsbEndpoint> getXferBulkUsbEndpoints() {

        final List<UsbEndpoint> usbEndpoints = new ArrayList<>();

        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {

            final UsbEndpoint endpoint = usbInterface.getEndpoint(i);

            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                usbEndpoints.add(endpoint);
            }
        }
        return usbEndpoints;
    }

    public boolean isOpen() {
        return connectionOpen;
    }


    @SuppressWarnings("ResultOfMethodCallIgnored")
    void write(byte[] bytes) {

        logger.debug(String.format("write(bytes=[%s])", ByteUtil.toHexString(bytes)));

        Validate.notNull(bytes);

        verifyOpen();

        connection.bulkTransfer(endpointHostToDevice, bytes, bytes.length, TIMEOUT);
    }

    void close() {

        logger.debug("close()");

        // Closing a layer that is not open throws, which is why UsbPdManager.stopDevice checks
        // isOpen() first.
        verifyOpen();

        connection.releaseInterface(usbInterface);
        connection.close();
        connectionOpen = false;
    }

    public String getSerialNumber() {
        return UsbPd.getSerialNumber(device);
    }

    byte[] read() {

        logger.debug("read()");

        verifyOpen();

        return readFromConnection();
    }

    UsbEndpoint getEndpointHostToDevice() {
        return endpointHostToDevice;
    }

    UsbEndpoint getEndpointDeviceToHost() {
        return endpointDeviceToHost;
    }

    private void verifyOpen() {
        if (!isOpen()) {
            logger.error("Connection is not open.");
            // Unchecked, and the reader thread catches it to end its polling loop.
            throw new PdConnectionNotOpenException();
        }
    }

    private byte[] readFromConnection() {

        final byte[] rawBuffer = new byte[RAW_BUFFER_LENGTH];

        final int offset = 0;

        final int receivedBytes = connection.bulkTransfer(endpointDeviceToHost, rawBuffer, RAW_BUFFER_LENGTH, TIMEOUT);

        final byte[] resultBuffer;

        // A negative count (failure or timeout) or zero yields an empty array. For example, 5
        // received bytes give a copy of rawBuffer[0..4], which is a 5-byte array.
        if (receivedBytes > 0) {
            resultBuffer = Arrays.copyOfRange(rawBuffer, offset, receivedBytes);

        } else {
            resultBuffer = new byte[0];
        }
        return resultBuffer;
    }

    /**
     * Thrown by open() after it has already closed the connection, when a bulk endpoint is missing
     * in either direction.
     */
    static class PdConnectionRequirementsNotSatisfiedException extends RuntimeException {
    }

    static class PdConnectionNotOpenException extends RuntimeException {
    }
}
