/*
 * Wraps one Android UsbDevice for bulk I/O over its interface at index 1. open claims that
 * interface, sends two control transfers and picks the bulk IN and OUT endpoints. write and read
 * then each do one bulk transfer with a 300 ms timeout, and close releases everything so a later
 * open starts over. Before open, or after a failed one, write returns false and read returns an
 * empty ByteString.
 */
package d.a.a.a.e.usb;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import app.platform.log.Logger;
import app.cache.notify.ByteString;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

class WrappedUsbDevice {

    private static final int TIMEOUT = 300;
    /**
     * Caps the bytes a single read call can return.
     */
    private static final int BUFFER_SIZE = 4096;

    private final Logger logger;
    private final UsbManager usbManager;
    private final UsbDevice usbDevice;
    private final UsbInterface usbInterface;
    /**
     * Reused by every read; read copies out only the filled part, so returned ByteStrings don't
     * share it.
     */
    private final byte[] readBuffer;

    private UsbDeviceConnection connection;
    private UsbEndpoint outEndpoint;
    private UsbEndpoint inEndpoint;

    WrappedUsbDevice(UsbManager usbManager, UsbDevice device) {
        this.logger = new Logger(this, "WrappedUsbDevice");
        // Interface 1 is used, so at least two are required; this throws before any field is set.
        if (device.getInterfaceCount() <= 1) {
            throw new IllegalArgumentException("Invalid USB device!");
        }
        this.usbManager = usbManager;
        this.usbDevice = device;
        this.usbInterface = device.getInterface(1);
        this.readBuffer = new byte[BUFFER_SIZE];
    }

    private Collection<UsbEndpoint> getBulkEndpoints() {
        List<UsbEndpoint> result = new ArrayList<>();
        for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
            UsbEndpoint endpoint = usbInterface.getEndpoint(i);
            if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                result.add(endpoint);
            }
        }
        return result;
    }

    void close() {
        logger.debug("close()");
        if (connection != null) {
            connection.releaseInterface(usbInterface);
            connection.close();
            connection = null;
            outEndpoint = null;
            inEndpoint = null;
        }
    }

    boolean write(ByteString data) {
        logger.debug(String.format("write(data=%s)", data));
        if (connection == null || outEndpoint == null) {
            logger.warn("Tried to write before opening connection.");
            return false;
        }
        byte[] array = data.toByteArray();
        // bulkTransfer returns a negative value on failure, so any non-negative count, even a
        // short one, counts as success.
        return connection.bulkTransfer(outEndpoint, array, data.size(), TIMEOUT) >= 0;
    }

    String getDeviceName() {
        return usbDevice.getDeviceName();
    }

    String getSerialNumber() {
        return usbDevice.getSerialNumber();
    }

    boolean hasPermission() {
        return usbManager.hasPermission(usbDevice);
    }

    boolean open() {
        logger.debug("open()");
        connection = usbManager.openDevice(usbDevice);
        if (connection == null) {
            return false;
        }
        // force=true lets Android detach a kernel driver from the interface; the result is not
        // checked.
        connection.claimInterface(usbInterface, true);

        // Two control transfers with no data stage, sent before any bulk traffic; their results
        // are not checked.
        connection.controlTransfer(0x40, 0x04, 0x0008, 0, null, 0, 0);

        connection.controlTransfer(0x40, 0x03, 0x001A, 0, null, 0, 0);

        UsbEndpoint _inEndpoint = null;
        UsbEndpoint _outEndpoint = null;
        // If several bulk endpoints share a direction, the last one found wins.
        for (UsbEndpoint endpoint : getBulkEndpoints()) {
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                _inEndpoint = endpoint;
            } else {
                _outEndpoint = endpoint;
            }
        }
        // Closing here keeps a half-opened device looking unopened to write and read.
        if (_inEndpoint == null || _outEndpoint == null) {
            close();
            return false;
        }
        outEndpoint = _outEndpoint;
        inEndpoint = _inEndpoint;
        return true;
    }

    ByteString read() {
        if (connection == null || inEndpoint == null) {
            logger.warn("Tried to read before opening connection.");
            return ByteString.EMPTY;
        }
        // A zero or negative result (timeout or error) yields EMPTY, which pollPendingCommands
        // ignores.
        int len = connection.bulkTransfer(inEndpoint, readBuffer, BUFFER_SIZE, TIMEOUT);
        if (len > 0) {
            return new ByteString(Arrays.copyOfRange(readBuffer, 0, len));
        }
        return ByteString.EMPTY;
    }

}
