package standin.device;

import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.os.Parcelable;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Stand-in for a device (test only): a USB programming device ("PD v2", a serial device over
 * USB-OTG) as the phone's USB stack shows it. It enumerates as 0483:5740 with a serial number and two
 * interfaces, the data one (interface 1) with a bulk OUT and a bulk IN endpoint. The connection the
 * phone opens on it ({@link #open()}) carries the transfers: it takes the two line-setting control
 * requests (8 data bits, 115200 baud) and, once both came, answers each lock-system command frame
 * written to the bulk OUT endpoint on the bulk IN endpoint: REQ_VER to the PD itself (0xA0) with its
 * firmware version, every frame to the key (0x40) by the {@link StandInKey} in its slot, or
 * NOT_PRESENT while the slot is empty. Robolectric's own connection can't carry this (its
 * bulkTransfer ignores the endpoint's direction): the test's UsbManager hands the app this one.
 */
public final class UsbPdStandIn {

    private static final int TO_PD = 0xA0;
    private static final int TO_KEY = 0x40;
    private static final int NOT_PRESENT = 0x80;
    /** The vendor requests that set the line: 8 data bits, 115200 baud. */
    private static final int SET_DATA_BITS = 0x04;
    private static final int SET_BAUD_RATE = 0x03;
    /** REQ_VER answer: [4] minor, [5] major, [6..7] build: firmware 2.0, build 1. */
    private static final byte[] FIRMWARE = {0, 0, 0, 0, 0, 2, 1, 0};

    private final UsbDevice device;
    private final ByteArrayOutputStream toPhone = new ByteArrayOutputStream();
    private StandInKey key;
    private boolean dataBitsSet;
    private boolean baudRateSet;

    public UsbPdStandIn(final String deviceName, final String serialNumber) {
        final UsbInterface control = new UsbInterface(0, 0, "control", UsbConstants.USB_CLASS_COMM, 2, 1);
        control.setEndpoints(new Parcelable[] {new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 255)});
        final UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x81 /* IN */, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        final UsbConfiguration configuration = new UsbConfiguration(1, "PD", 0x80, 50);
        configuration.setInterfaces(new Parcelable[] {control, data});
        device = new UsbDevice.Builder(deviceName, 0x0483, 0x5740, UsbConstants.USB_CLASS_COMM, 0, 0,
                "Stand-in", "Programming device", "2.0", new UsbConfiguration[] {configuration}, serialNumber,
                false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(final String packageName) {
                        return serialNumber;
                    }
                });
    }

    public UsbDevice device() {
        return device;
    }

    /** Puts the key into the PD's slot (null: takes it out). */
    public synchronized void insert(final StandInKey key) {
        this.key = key;
    }

    /** The connection the phone's UsbManager.openDevice gives for this device. */
    public UsbDeviceConnection open() {
        return new UsbDeviceConnection(device) {
            @Override
            public boolean claimInterface(final UsbInterface usbInterface, final boolean force) {
                return usbInterface.getId() == 1;
            }

            @Override
            public boolean releaseInterface(final UsbInterface usbInterface) {
                return true;
            }

            @Override
            public void close() {
            }

            @Override
            public int controlTransfer(final int requestType, final int request, final int value, final int index,
                                       final byte[] buffer, final int length, final int timeout) {
                return setLine(requestType, request, value) ? 0 : -1;
            }

            @Override
            public int bulkTransfer(final UsbEndpoint endpoint, final byte[] buffer, final int length, final int timeout) {
                return endpoint.getDirection() == UsbConstants.USB_DIR_OUT
                        ? fromPhone(Arrays.copyOf(buffer, length)) : toPhone(buffer, length);
            }
        };
    }

    private synchronized boolean setLine(final int requestType, final int request, final int value) {
        if (requestType == UsbConstants.USB_TYPE_VENDOR && request == SET_DATA_BITS && value == 0x0008) {
            dataBitsSet = true;
        } else if (requestType == UsbConstants.USB_TYPE_VENDOR && request == SET_BAUD_RATE && value == 0x001A) {
            baudRateSet = true;
        } else {
            return false;
        }
        return true;
    }

    /** A frame the phone wrote: its answer waits for the phone's next reads. */
    private synchronized int fromPhone(final byte[] frame) {
        if (!dataBitsSet || !baudRateSet) {
            return -1;
        }
        final byte[] answer = answer(frame);
        toPhone.write(answer, 0, answer.length);
        return frame.length;
    }

    private byte[] answer(final byte[] frame) {
        if (!StandInKey.isCommand(frame)) {
            return StandInKey.response(0x80, TO_PD, StandInKey.CMD_ERR, new byte[0]);
        }
        final int target = frame[1] & 0xFF;
        final int source = frame[2] & 0xFF;
        if (target == TO_KEY) {
            return key == null ? StandInKey.response(source, target, NOT_PRESENT, new byte[0]) : key.answer(frame);
        }
        final boolean version = target == TO_PD && (frame[3] & 0xFF) == StandInKey.REQ_VER;
        return StandInKey.response(source, target, version ? StandInKey.EXECUTED : StandInKey.CMD_ERR,
                version ? FIRMWARE : new byte[0]);
    }

    /** A read of the phone: what is waiting, up to the buffer's length; -1 (time-out) when nothing is. */
    private synchronized int toPhone(final byte[] buffer, final int length) {
        final byte[] waiting = toPhone.toByteArray();
        if (waiting.length == 0) {
            return -1;
        }
        final int count = Math.min(length, waiting.length);
        System.arraycopy(waiting, 0, buffer, 0, count);
        toPhone.reset();
        toPhone.write(waiting, count, waiting.length - count);
        return count;
    }
}
