/*
 * Keeps a filtered, live map of the scanner's in-range connections, keyed by MAC address. At
 * construction it is seeded from the connections the scanner currently holds. After create
 * registers it, it receives every add or change from the scanner and adds or drops an entry
 * depending on whether the connection is in range and passes the filter, then tells its own
 * ManagerListeners. Reads return a copy or a count taken under a read/write lock.
 */
package app.ble.cliq.pairing;

import d.a.a.a.c.util.ReadWriteLockHelper;
import app.cache.notify.BackgroundListenerRegistry;
import app.cache.notify.MacAddress;
import app.function.Predicate;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

/**
 * A class that implements a Cliq Connection Registry to handle multiple devices.
 */
final class BleCliqPdConnectionSet implements PeripheralManager, BleCliqPdConnectionScanner.ConnectionAddedListener {

    /**
     * Holds only connections that passed the filter at their last update. It is guarded by lock,
     * except during constructor seeding, before the object is shared.
     */
    private final Map<MacAddress, BleCliqPdConnectionImpl> connections = new HashMap<>();
    private final BackgroundListenerRegistry<ManagerListener> listeners = new BackgroundListenerRegistry<>();
    private final ReadWriteLockHelper lock = new ReadWriteLockHelper();
    private final Predicate<BlePeripheral> filter;
    private final BleCliqPdConnectionScanner scanner;

    private BleCliqPdConnectionSet(BleCliqPdConnectionScanner scanner, Predicate<BlePeripheral> filter) {
        this.filter = filter;
        this.scanner = scanner;
        // The scanner visits only in-range connections while holding its own read lock, so the
        // seed contains in-range, matching entries only.
        scanner.forEachConnectionTask(connection -> onConnectionUpdated(filter, connection));
    }

    static BleCliqPdConnectionSet create(BleCliqPdConnectionScanner scanner, Predicate<BlePeripheral> filter) {
        BleCliqPdConnectionSet result = new BleCliqPdConnectionSet(scanner, filter);
        // The scanner keeps its listeners in a weak set, so this registry keeps receiving updates
        // only while a caller holds a reference to it.
        scanner.addConnectionListener(result);
        return result;
    }

    private ArrayList snapshot() {
        return new ArrayList(connections.values());
    }

    private static void notifyAdded(BleCliqPdConnectionImpl connection, ManagerListener listener) {
        listener.onAdded(connection);
    }

    private void onConnectionUpdated(Predicate<BlePeripheral> filter, BleCliqPdConnectionImpl connection) {
        if (filter.test(connection)) {
            connections.put(connection.getMacAddress(), connection);
        }
    }

    private static void notifyRemoved(BleCliqPdConnectionImpl paired, ManagerListener listener) {
        listener.onRemoved(paired);
    }

    @Override
    public void onConnectionAdded(BleCliqPdConnectionImpl connection) {
        MacAddress macAddress = connection.getMacAddress();
        boolean currentlyPaired = connection.isPaired();
        // For example, a mapped connection that goes out of range gives false here, so it is
        // removed and onRemoved fires. An in-range, matching connection that is already mapped
        // changes nothing and triggers no notification.
        boolean matchesPredicate = currentlyPaired && filter.test(connection);

        boolean shouldAdd;
        boolean shouldRemove;
        lock.lockWrite();
        try {
            boolean inMap = connections.containsKey(macAddress);
            shouldAdd = !inMap && matchesPredicate;
            shouldRemove = inMap && !matchesPredicate;

            // Keep map in sync with listener notifications
            if (shouldAdd)
                connections.put(macAddress, connection);
            else if (shouldRemove)
                connections.remove(macAddress);
        } finally {
            lock.unlockWrite();
        }

        // Listeners are called after the write lock is released, so none of them runs while it is
        // held.
        if (shouldAdd)
            listeners.dispatch(listener -> notifyAdded(connection, listener));
        else if (shouldRemove)
            listeners.dispatch(listener -> notifyRemoved(connection, listener));
    }

    @Override
    public Collection<BlePeripheral> getAll() {
        // Returns a copy
        return lock.readValue(this::snapshot);
    }

    @Override
    public int size() {
        return lock.readValue(connections::size);
    }

    @Override
    public boolean isEmpty() {
        return size() == 0;
    }

    @Override
    public PeripheralManager getSubList(Predicate<BlePeripheral> filter) {
        // Builds an independent registry from the scanner with both filters combined. It gets its
        // own map and listeners and is seeded afresh.
        return create(scanner, this.filter.and(filter));
    }

    @Override
    public void registerBackgroundListener(ManagerListener listener) {
        listeners.addQueued(listener);
    }

    @Override
    public void registerUiListener(ManagerListener listener) {
        listeners.addWeak(listener);
    }

    @Override
    public void unregisterBackgroundListener(ManagerListener listener) {
        listeners.removeQueued(listener);
    }

    @Override
    public void unregisterUiListener(ManagerListener listener) {
        listeners.removeWeak(listener);
    }
}
