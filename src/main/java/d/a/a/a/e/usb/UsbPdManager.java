/*
 * Tracks supported USB PDs by serial number and passes their changes to weakly held
 * UsbPdListeners. start records the Context, clears the map, registers the attachment and
 * permission receivers and runs onAttached for each device UsbManager already lists. onAttached
 * asks for permission when it is missing, because the serial can't be read without it; otherwise
 * it wraps the device and creates or updates that serial's UsbConnection under the write lock. A
 * detach of any supported device force-disconnects every PD. executor guards the map and listener
 * set, and listeners are called under its read lock.
 */
package d.a.a.a.e.usb;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import app.platform.log.Logger;
import app.function.Consumer;
import usb.UsbAttachmentReceiver;
import usb.UsbPermissionReceiver;
import d.a.a.a.c.util.ReadWriteLockHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.WeakHashMap;

class UsbPdManager implements
    UsbAttachmentReceiver.AttachmentListener,
    UsbPermissionReceiver.PermissionListener,
    UsbPdConnection.ConnectionListener {

    interface UsbPdListener {
        void onConnection(UsbConnection pd);
    }

    private final Logger logger;

    private final Map<String, UsbConnection> devicesBySerial;
    private final Set<UsbPdListener> listeners;
    private final Handler handler;
    private final UsbManager usbManager;
    private final ReadWriteLockHelper executor;
    private final UsbAttachmentReceiver deviceFinder;
    private final UsbPermissionReceiver permissionRequester;

    private Context context;

    UsbPdManager(Handler handler, UsbManager usbManager) {
        this.logger = new Logger(this, "UsbCliqPdConnectionUniv");
        this.usbManager = usbManager;
        this.handler = handler;
        this.devicesBySerial = new HashMap<>();
        // Weak keys: a listener that nothing else references drops out without being removed.
        this.listeners = Collections.newSetFromMap(new WeakHashMap<>());
        this.executor = new ReadWriteLockHelper();
        this.deviceFinder = createDeviceFinder();
        this.permissionRequester = createPermissionRequester();
    }

    @Override
    public void onDetached(UsbDevice device) {
        logger.debug(String.format("onDetached(device=[%s])", device));
        if (!isSupportedDevice(device)) {
            return;
        }
        logger.warn("Detaching all USB PDs (multiple PDs not supported)...");
        // Disconnects every PD, not just the one with the detached device's serial.
        executor.runWithReadLock(() -> {
            for (UsbConnection pd : devicesBySerial.values()) {
                pd.forceDisconnect();
            }
        });
    }

    @Override
    public void onPermissionResult(UsbDevice device) {
        if (!usbManager.hasPermission(device)) {
            logger.error("Permission not granted. Cannot identify PD as serial number is needed.");
            return;
        }
        String serialNumber = device.getSerialNumber();
        if (serialNumber == null || !isSupportedDevice(device)) {
            return;
        }
        // The lookup runs before onAttached, so pd is non-null only for a PD that was known
        // before this grant. A PD registered just now is not re-checked here.
        UsbConnection pd = getDevice(serialNumber);
        onAttached(device);
        if (pd != null) {
            pd.checkPermission();
        }
    }

    @Override
    public void onAttached(UsbDevice device) {
        logger.debug(String.format("onAttached(device=[%s])", device));
        if (!usbManager.hasPermission(device)) {
            logger.warn("No permission to read serial number. Requesting permission...");
            // Deferred to the handler. Once granted, onPermissionResult runs onAttached again.
            handler.post(() -> requestPermission(device));
            return;
        }
        String serialNumber = device.getSerialNumber();
        if (serialNumber == null || !isSupportedDevice(device)) {
            return;
        }
        // The constructor throws IllegalArgumentException for a device with fewer than two
        // interfaces; it is not caught here.
        WrappedUsbDevice wrapped = new WrappedUsbDevice(usbManager, device);
        executor.runWithWriteLock(() -> registerDevice(serialNumber, wrapped));
    }

    @Override
    public void onChanged(UsbPdConnection connection) {
        if (!(connection instanceof UsbConnection)) {
            return;
        }
        postNotify((UsbConnection) connection);
    }

    private void notifyListeners(UsbConnection connection) {
        for (UsbPdListener listener : listeners) {
            listener.onConnection(connection);
        }
    }

    /**
     * A new serial gets a UsbConnection, and this manager registers through notifyListenerAdded. A
     * known serial keeps its connection object and gets only the fresh device handle. Listeners
     * hear of both cases.
     */
    private void registerDevice(String serialNumber, WrappedUsbDevice device) {
        UsbConnection pd = devicesBySerial.get(serialNumber);
        if (pd == null) {
            pd = new UsbConnection(handler, serialNumber, device);
            devicesBySerial.put(serialNumber, pd);
            pd.notifyListenerAdded(this);
        } else {
            pd.updateDevice(device);
        }
        postNotify(pd);
    }

    /**
     * Any other vendor/product pair is ignored by every entry point.
     */
    private static boolean isSupportedDevice(UsbDevice device) {
        return device.getVendorId() == 0x0483 && device.getProductId() == 0x5740;
    }

    UsbPermissionReceiver createPermissionRequester() {
        return new UsbPermissionReceiver(this);
    }

    UsbAttachmentReceiver createDeviceFinder() {
        return new UsbAttachmentReceiver(this);
    }

    private void requestPermission(UsbDevice device) {
        Objects.requireNonNull(context);
        usbManager.requestPermission(device, UsbPermissionReceiver.createPendingIntent(context));
    }

    private UsbConnection findDevice(String serialNumber) {
        return devicesBySerial.get(serialNumber);
    }

    /**
     * Existing entries are dropped from the map before the receivers are registered and the
     * current device list is scanned.
     */
    private void refreshDevices(Context context) {
        devicesBySerial.clear();
        deviceFinder.register(context);
        permissionRequester.register(context);
        for (UsbDevice device: usbManager.getDeviceList().values()) {
            onAttached(device);
        }
    }

    private boolean addListener2(UsbPdListener listener) {
        return listeners.add(listener);
    }

    private void postNotify(UsbConnection pd) {
        executor.runWithReadLock(() -> notifyListeners(pd));
    }

    /**
     * Caller must hold executor's read lock, as forEachConnectedDevice does.
     */
    private void dispatchToConnected(Consumer<UsbConnection> consumer) {
        for (UsbConnection pd : devicesBySerial.values()) {
            if (pd.isConnected()) {
                consumer.accept(pd);
            }
        }
    }

    /**
     * Returns null for an unknown serial.
     */
    UsbConnection getDevice(String serialNumber) {
        return executor.readFromSupplier(() -> findDevice(serialNumber));
    }

    void start(Context context) {
        this.context = context;
        executor.runWithWriteLock(() -> refreshDevices(context));
    }

    void addListener(UsbPdListener listener) {
        executor.checkWithWriteLock(() -> addListener2(listener));
    }

    void forEachConnectedDevice(Consumer<UsbConnection> consumer) {
        executor.runWithReadLock(() -> dispatchToConnected(consumer));
    }

}
