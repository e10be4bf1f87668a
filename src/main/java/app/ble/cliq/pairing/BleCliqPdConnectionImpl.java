/*
 * Represents one Cliq peripheral as a BlePeripheral by joining a GattCoordinator, which owns link
 * state and GATT access, with a ConnectionData, which holds the advertised name, RSSI, in-range
 * flag and cache entry. Coordinator callbacks (onStateChanged, onError) and the ConnectionData
 * change callback (onReady) are all passed on to the registered BlePeripheralListeners. A
 * successful connect writes the connection data to the cache, and disconnect deletes it. The
 * cache-restoring constructor is reached only through create, which returns null when nothing
 * usable is cached.
 */
package app.ble.cliq.pairing;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Handler;

import app.ble.schedule.Scheduler;
import app.ble.cliq.peripheral.ConnectionState;
import app.chain.ble.CommandFactory;
import app.chain.ble.NotificationFactory;
import app.cache.CliqCache;
import d.a.a.a.c.tracking.EventTracker;
import app.cache.notify.BackgroundListenerRegistry;
import app.cache.notify.MacAddress;
import app.platform.log.Logger;

class BleCliqPdConnectionImpl extends BlePeripheral implements PeripheralCallback {

    private final Handler handler;
    private final Context context;
    private final ConnectionData connectionData;
    private final GattCoordinator bleDevice;

    /**
     * Backs the public, background and UI add/remove pairs below, and every listener notification
     * is dispatched through it.
     */
    private final BackgroundListenerRegistry<BlePeripheralListener> listeners = new BackgroundListenerRegistry<>();

    /**
     * ConnectionData.load returns null when the cache has no entry or its JSON cannot be read.
     * That null becomes an IllegalStateException, which create turns into a null result. Restored
     * data starts out of range with RSSI -127.
     */
    private BleCliqPdConnectionImpl(Context context, CliqCache cache, MacAddress macAddress, Handler handler, BluetoothDevice device) {
        this.context = context;
        this.handler = handler;
        ConnectionData connectionData = ConnectionData.load(cache, macAddress, BleCliqPdConnectionImpl.this::onReady);
        if (connectionData == null) {
            throw new IllegalStateException("Could not retrieve connection data from cache.");
        }
        this.connectionData = connectionData;
        bleDevice = new GattCoordinator(handler, device, this.connectionData, this);
    }

    /**
     * Used for a device found by a scan: the data starts in range with the scanned name and RSSI,
     * and nothing is read from or written to the cache here.
     */
    BleCliqPdConnectionImpl(Context context, CliqCache cache, MacAddress macAddress, Handler handler, BluetoothDevice device, String bleName, int rssi) {
        this.context = context;
        this.handler = handler;
        connectionData = new ConnectionData(cache, macAddress, bleName, rssi, this::onReady);
        bleDevice = new GattCoordinator(handler, device, connectionData, this);
    }

    /**
     * Returns null instead of throwing, so callers must check the result before registering the
     * connection.
     */
    static BleCliqPdConnectionImpl create(Context context, CliqCache cache, MacAddress macAddress, Handler handler, BluetoothDevice device) {
        try {
            return new BleCliqPdConnectionImpl(context, cache, macAddress, handler, device);
        }
        catch (IllegalStateException exc) {
            Logger.error("BleCliqPdConnectionImpl", "Could not retrieve connection data from cache.", exc);
            return null;
        }
    }

    void updateNameAndRssi(String bleName, int rssi) {
        connectionData.updateNameAndRssi(bleName, rssi);
    }

    @Override
    public PairedPeripheral getActiveDevice() {
        return bleDevice.getPdDevice();
    }

    void disconnectDevice() {
        bleDevice.resetToDisconnected();
    }

    @Override
    public PairedPeripheral getStoredDevice() {
        // Unlike getActiveDevice, which returns null, this throws while the coordinator has not
        // yet identified a device.
        PairedPeripheral cliqId = getActiveDevice();
        if (cliqId == null) {
            throw new IllegalStateException("The device was not identified.");
        }
        return cliqId;
    }

    public boolean isDisconnected() {
        // A connection that is still going down already counts as disconnected.
        return bleDevice.getState() == ConnectionState.DISCONNECTING || bleDevice.getState() == ConnectionState.DISCONNECTED;
    }

    private void notifyChanged(BlePeripheralListener listener) {
        listener.onChanged(this);
    }

    private void notifyStateChanged(BlePeripheralListener listener) {
        // State transitions reach listeners through the same onChanged call as data changes;
        // prevState and currState are not passed on.
        listener.onChanged(this);
    }

    private void notifyConnectionError(final ConnectionError error, BlePeripheralListener listener) {
        listener.onConnectionError(this, error);
    }

    void onDeviceInRange() {
        connectionData.onInRange();
    }

    void onDeviceOutOfRange() {
        connectionData.onOutOfRange();
    }

    @Override
    public void onReady() {
        // ConnectionData runs this whenever the name, RSSI or in-range flag actually changes.
        listeners.dispatch(this::notifyChanged);
    }

    @Override
    public boolean isBonded() {
        return bleDevice.hasDevice();
    }

    @Override
    public String getName() {
        return connectionData.getBleName();
    }

    @Override
    public int getRssi() {
        return connectionData.getRssi();
    }

    @Override
    public void onStateChanged(ConnectionState prevState, ConnectionState currState) {
        listeners.dispatch(this::notifyStateChanged);
    }

    @Override
    public ConnectionState getState() {
        return bleDevice.getState();
    }

    @Override
    public MacAddress getMacAddress() {
        return connectionData.getMacAddress();
    }

    @Override
    public boolean isPaired() {
        // Reports the in-range flag rather than bonding. The scanner's connection iteration and
        // BleCliqPdConnectionSet both use it to decide membership.
        return connectionData.isInRange();
    }

    @Override
    public void onError(ConnectionError error) {
        listeners.dispatch(listener -> notifyConnectionError(error, listener));
    }

    @Override
    public boolean requestDeviceConnection() {
        EventTracker.checkInitialized();
        // The cache is written only when connect reports success, so that create can restore this
        // address later.
        boolean connected = bleDevice.connect(context);
        if (connected) {
            connectionData.saveToCache();
        }
        return connected;
    }

    @Override
    public void disconnect() {
        bleDevice.requestDisconnect();
        // After the entry is removed, ConnectionData.load finds no value, so create returns null
        // for this address until the next successful connect.
        connectionData.removeFromCache();
    }

    @Override
    protected CommandFactory getGatt() {
        return bleDevice.getQueue();
    }

    @Override
    protected NotificationFactory getNotifier() {
        return bleDevice.getCache();
    }

    @Override
    protected Scheduler getScheduler() {
        return bleDevice.getGatt();
    }

    @Override
    protected Handler getHandler() {
        return handler;
    }

    @Override
    public boolean isConnected() {
        // Reports the coordinator's busy flag, which hasPendingOperation tries to set and
        // resetState clears.
        return bleDevice.isBusy();
    }

    @Override
    public void addListener(BlePeripheralListener listener) {
        listeners.addQueued(listener);
    }

    @Override
    protected void addBackgroundListener(BlePeripheralListener listener) {
        listeners.addImmediate(listener);
    }

    @Override
    public void removeListener(BlePeripheralListener listener) {
        listeners.removeQueued(listener);
    }

    @Override
    public String toString() {
        return "BleCliqPdConnection{" +
                "macAddress='" + getMacAddress() + '\'' +
                ", bleName='" + getName() + '\'' +
                ", rssi=" + getRssi() +
                ", connectionState=" + getState() +
                ", device=" + getActiveDevice() +
                '}';
    }

    @Override
    protected void resetState() {
        bleDevice.clearBusyFlag();
    }

    @Override
    protected boolean hasPendingOperation() {
        // Calling this has a side effect: it tries to set the busy flag and returns the
        // coordinator's result.
        return bleDevice.tryMarkBusyFlag();
    }

    @Override
    public void addUiListener(final BlePeripheralListener listener) {
        // UI listeners are registered weakly.
        listeners.addWeak(listener);
    }

    @Override
    protected void removeBackgroundListener(BlePeripheralListener listener) {
        listeners.removeImmediate(listener);
    }

    @Override
    public void removeUiListener(BlePeripheralListener listener) {
        listeners.removeWeak(listener);
    }
}
