/*
 * Keeps the USB connections that are attached and pass a filter, keyed by serial number, and tells
 * listeners when one enters or leaves the set. The set is seeded from the manager's connected
 * devices at construction and then follows the manager's events through onConnection(). The map is
 * guarded by a read/write lock, and listener calls run after the lock is released.
 */
package d.a.a.a.e.usb;

import app.cache.notify.BackgroundListenerRegistry;
import app.function.Predicate;
import d.a.a.a.c.util.ReadWriteLockHelper;

import java.util.HashMap;
import java.util.Map;

final class ConnectionSet implements ConnectionRegistry, UsbPdManager.UsbPdListener {
    private final BackgroundListenerRegistry<Listener> listeners = new BackgroundListenerRegistry<>();
    private final ReadWriteLockHelper lock = new ReadWriteLockHelper();
    private final Map<String, UsbConnection> devices = new HashMap<>();
    private final Predicate<UsbPdConnection> filter;

    private ConnectionSet(UsbPdManager devices) {
        this(devices, x -> true);
    }

    private ConnectionSet(UsbPdManager devices, Predicate<UsbPdConnection> filter) {
        this.filter = filter;
        // Seeding applies the filter only, not isAttached(), and notifies nobody.
        devices.forEachConnectedDevice(p -> onDeviceAdded(filter, p));
    }

    private static void notifyAdded(UsbConnection config, ConnectionRegistry.Listener listener) {
        listener.onAdded(config);
    }

    private void onDeviceAdded(Predicate<UsbPdConnection> filter, UsbConnection device) {
        if (filter.test(device)) {
            devices.put(device.getSerialNumber(), device);
        }
    }

    private static void notifyRemoved(UsbConnection config, ConnectionRegistry.Listener listener) {
        listener.onRemoved(config);
    }

    /**
     * Seeds from current devices first and only then subscribes to the manager.
     */
    static ConnectionSet create(UsbPdManager devices) {
        ConnectionSet set = new ConnectionSet(devices);
        devices.addListener(set);
        return set;
    }

    @Override
    public void addListener(ConnectionRegistry.Listener listener) {
        listeners.addQueued(listener);
    }

    /**
     * Compares membership with validity. For example, a known serial that now reports detached is
     * removed and onRemoved fires; a known serial that is still valid changes nothing, and the
     * stored object is not replaced.
     */
    @Override
    public void onConnection(UsbConnection connection) {
        String serialNumber = connection.getSerialNumber();
        boolean isAttached = connection.isAttached();
        boolean isValid = isAttached && filter.test(connection);
        boolean added = false, removed = false;
        lock.lockWrite();
        try {
            boolean contains = devices.containsKey(serialNumber);
            added = !contains && isValid;
            removed = contains && !isValid;
            if (added) {
                devices.put(serialNumber, connection);
            } else if (removed) {
                devices.remove(serialNumber);
            }
        } finally {
            lock.unlockWrite();
        }
        if (added) {
            listeners.dispatch(r -> notifyAdded(connection, r));
        } else if (removed) {
            listeners.dispatch(r -> notifyRemoved(connection, r));
        }
    }
}
