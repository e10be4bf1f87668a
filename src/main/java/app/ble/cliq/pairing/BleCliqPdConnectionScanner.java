package app.ble.cliq.pairing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;

import app.ble.scan.BleCliqScanner;
import app.ble.cliq.peripheral.ConnectionState;
import app.chain.SystemClock;
import app.cache.CliqCache;
import d.a.a.a.c.util.ReadWriteLockHelper;
import app.cache.notify.MacAddress;
import app.function.Consumer;
import app.function.Function;
import app.platform.log.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Tracks every Cliq device seen in scans or restored from the cache, keyed by MAC address, and
 * marks devices out of range when they stop being seen. Map and lastSeenTimes access goes through
 * taskRunner's lock.
 */
class BleCliqPdConnectionScanner implements BleCliqScanner.ScanListener, BlePeripheral.BlePeripheralListener {

    private final Logger logger = new Logger(this, "BleCliqPdConnectionUniv");

    private final BluetoothAdapter bluetoothAdapter;
    private final Context context;
    private final CliqCache cache;
    private final Handler handler;

    private final Map<MacAddress, BleCliqPdConnectionImpl> connectionsByAddress = new HashMap<>();
    private final Map<MacAddress, Long> lastSeenTimes = new HashMap<>();

    private final Set<ConnectionAddedListener> listeners = Collections.newSetFromMap(new WeakHashMap<>());
    private final ReadWriteLockHelper taskRunner = new ReadWriteLockHelper();
    private final SystemClock clock;

    BleCliqPdConnectionScanner(Context context, BluetoothAdapter bluetoothAdapter, Handler handler, SystemClock clock) {
        this.context = context;
        this.bluetoothAdapter = bluetoothAdapter;
        this.cache = CliqCache.getInstance();
        this.handler = handler;
        this.clock = clock;
    }

    private BleCliqPdConnectionImpl getConnection(MacAddress macAddress) {
        return connectionsByAddress.get(macAddress);
    }

    /**
     * Falls back to the advertised name and then to an empty string, so bleName is never null.
     * ConnectionData compares it with equals.
     */
    private static String getDeviceName(BluetoothDevice device, ScanRecord scanRecord) {
        String result = device.getName();
        if (result == null) {
            result = scanRecord.getDeviceName();
        }

        return result == null ? "" : result;
    }

    /**
     * Runs the stale-connection cleanup under the write lock.
     */
    private void runCleanup() {
        taskRunner.runWithWriteLock(this::cleanupStaleConnections);
    }

    private void onDeviceFound(BluetoothDevice device, String bleName, int rssi) {
        MacAddress macAddress = new MacAddress(device.getAddress());
        taskRunner.runWithWriteLock(() -> handleScanResult(macAddress, device, bleName, rssi));
    }

    private void onConnectionChanged(BlePeripheral connection) {
        markSeen((BleCliqPdConnectionImpl) connection);
    }

    private void notifyConnectionAdded(BleCliqPdConnectionImpl connection) {
        for (ConnectionAddedListener listener : listeners) {
            listener.onConnectionAdded(connection);
        }
    }

    /**
     * Runs under the write lock. A new connection starts in range, and this scanner listens to it
     * in the background so its later changes reach the registries.
     */
    private void handleScanResult(MacAddress macAddress, BluetoothDevice device, String bleName, int rssi) {
        BleCliqPdConnectionImpl connection = connectionsByAddress.get(macAddress);
        if (connection == null) {
            connection = new BleCliqPdConnectionImpl(context, cache, macAddress, handler, device, bleName, rssi);
            connectionsByAddress.put(macAddress, connection);
            connection.addBackgroundListener(this);
            postConnectionAdded(connection);
        }
        else
            connection.updateNameAndRssi(bleName, rssi);

        markSeen(connection);
    }

    private static boolean isConnectedState(ConnectionState connectionState) {
        return connectionState == ConnectionState.IDENTIFYING || connectionState == ConnectionState.CONNECTED;
    }

    /**
     * Checks the same single leading byte that the scan filter requires.
     */
    private static boolean isMatchingManufacturerData(byte[] manufacturerData) {
        if (manufacturerData.length == 0)
            return false;

        byte header = manufacturerData[0];
        //noinspection UnnecessaryLocalVariable
        byte expectedHeader = 77;
        return header == expectedHeader;
    }

    private static ScanFilter createScanFilter() {
        byte[] iqdId = new byte[] { 77 };
        byte[] mask = new byte[] { -1 };
        // A mask of -1 has every bit set, so the first manufacturer data byte for id 302 must
        // equal 77 exactly.
        return new ScanFilter.Builder().setManufacturerData(302, iqdId, mask).build();
    }

    /**
     * @param macAddress A value that will be sought by the scanner / cache.
     * @return The connection for the MAC address, or null if it could not be restored.
     */
    private BlePeripheral newConnection(MacAddress macAddress, Function<MacAddress, BluetoothDevice> deviceLookup) {
        return getOrCreateConnection(macAddress, deviceLookup);
    }

    /**
     * Only the put that takes lastSeenTimes from empty to one entry schedules a cleanup. Cleanup
     * reschedules itself while entries remain, so a second chain is never started while one is
     * pending.
     */
    private void markSeen(BleCliqPdConnectionImpl connection) {
        connection.onDeviceInRange();
        boolean shouldStartVerification =
                lastSeenTimes.put(connection.getMacAddress(), now()) == null && lastSeenTimes.size() == 1;
        if (shouldStartVerification)
            scheduleCleanup();
    }

    /**
     * Passes only connections that are currently in range.
     */
    private void forEachConnection(Consumer<BleCliqPdConnectionImpl> worker) {
        for (BleCliqPdConnectionImpl connection : connectionsByAddress.values()) {
            if (connection.isPaired())
                worker.accept(connection);
        }
    }

    private boolean addListenerInternal(ConnectionAddedListener listener) {
        return listeners.add(listener);
    }

    private long now() {
        return clock.now();
    }

    /**
     * @param connection The stored connection at a specific MAC address.
     */
    private void postConnectionAdded(BleCliqPdConnectionImpl connection) {
        taskRunner.runWithReadLock(() -> notifyConnectionAdded(connection));
    }

    /**
     * Returns the known connection for the MAC address, or restores one from the cache.
     *
     * @return the connection, or null if none could be restored.
     */
    private BlePeripheral getOrCreateConnection(MacAddress macAddress, Function<MacAddress, BluetoothDevice> deviceLookup) {
        // Looked up again under the write lock, because another thread may have added the address
        // after findOrCreateConnection's read-locked check.
        BleCliqPdConnectionImpl connection = connectionsByAddress.get(macAddress);
        // Get or find the device
        if (connection == null) {
            // If the cache has no usable entry, create returns null and nothing is stored for the
            // address.
            connection = BleCliqPdConnectionImpl.create(context, cache, macAddress, handler, deviceLookup.apply(macAddress));
            if (connection != null) {
                connectionsByAddress.put(macAddress, connection);
                connection.addBackgroundListener(this);
                postConnectionAdded(connection);
            }
        }

        return connection;
    }

    /**
     * Marks connections as out of range when they have not been seen recently and are neither
     * identifying nor connected, or when Bluetooth is disabled.
     */
    private void cleanupStaleConnections() {
        // Example: at now = 20000 the cutoff is 13993, so an entry last seen at 13000 is dropped
        // while one seen at 15000 stays.
        long deviceTimeoutMillis = now() - 6007L;

        Iterator<Map.Entry<MacAddress, Long>> iterator = lastSeenTimes.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<MacAddress, Long> entry = iterator.next();
            BleCliqPdConnectionImpl connection = connectionsByAddress.get(entry.getKey());
            if (connection == null) {
                iterator.remove();
            }
            else if (!isConnectedState(connection.getState()) && entry.getValue() < deviceTimeoutMillis || !bluetoothAdapter.isEnabled()) {
                iterator.remove();
                connection.onDeviceOutOfRange();
            }
        }

        // Stops rescheduling once nothing is tracked. The next markSeen that adds an entry
        // restarts the chain.
        if (!lastSeenTimes.isEmpty())
            scheduleCleanup();
    }

    void onBleDisabled() {
        Collection<BleCliqPdConnectionImpl> connections = taskRunner.readFromSupplier(
                () -> new ArrayList<BleCliqPdConnectionImpl>(connectionsByAddress.values()));
        for (BleCliqPdConnectionImpl connection : connections) {
            connection.disconnectDevice();
        }
    }

    /**
     * Each pass runs on the handler 7001 ms after being scheduled and treats entries older than
     * 6007 ms as stale.
     */
    private void scheduleCleanup() {
        // Schedule the next cleanup pass.
        long startDelay = 7001L;
        handler.postDelayed(this::runCleanup, startDelay);
    }

    /**
     * @return the connection to a Cliq device, or null if none could be restored.
     */
    BlePeripheral findOrCreateConnection(MacAddress macAddress, Function<MacAddress, BluetoothDevice> deviceLookup) {
        // Fast path under the read lock. Only a miss takes the write lock.
        BleCliqPdConnectionImpl connection = taskRunner.readFromSupplier(() -> this.getConnection(macAddress));
        if (connection != null)
            return connection;

        return taskRunner.writeFromSupplier(() -> this.newConnection(macAddress, deviceLookup));
    }

    /**
     * Called by the BLE scanner for each scan result.
     */
    @Override
    public void onScanResult(ScanResult result) {
        // Ensure device is valid
        BluetoothDevice device = result.getDevice();
        ScanRecord scanRecord = result.getScanRecord();
        // Results without a device or scan record cannot be identified and are dropped.
        if (device == null || scanRecord == null)
            return;

        // Check if bluetooth is enabled
        boolean adapterEnabled = bluetoothAdapter.isEnabled();
        // Results arriving while the adapter is off are ignored. Cleanup drops every entry in that
        // state too.
        if (!adapterEnabled) {
            logger.debug("Bluetooth adapter is not enabled. Ignoring scan results...");
            return;
        }

        int manufacturerId = 302;
        byte[] manufacturerData = scanRecord.getManufacturerSpecificData(manufacturerId);
        String bleName = getDeviceName(device, scanRecord);

        // Check if this is a Cliq device
        boolean isNullOrEmpty = manufacturerData == null || manufacturerData.length == 0;
        // Only results whose manufacturer data for id 302 starts with byte 77 are treated as Cliq
        // devices.
        boolean cliqIdNotSupported = isNullOrEmpty || !isMatchingManufacturerData(manufacturerData);
        if (cliqIdNotSupported)
            return;

        onDeviceFound(device, bleName, result.getRssi());
    }

    @Override
    public Collection<ScanFilter> getScanFilters() {
        return scanFilters;
    }

    private static final Collection<ScanFilter> scanFilters = Collections.singletonList(createScanFilter());

    /**
     * @param listener a listener that observes when a new connection is added.
     */
    void addConnectionListener(ConnectionAddedListener listener) {
        // The listener set is weak, so callers must keep their own reference to the listener.
        taskRunner.checkWithWriteLock(() -> addListenerInternal(listener));
    }

    /**
     * Iterates through all the sensed BLE connections that are in range.
     * <p>
     * The worker is invoked while holding the read lock.
     *
     * @param worker a function that will be invoked for the stored connections.
     */
    void forEachConnectionTask(Consumer<BleCliqPdConnectionImpl> worker) {
        taskRunner.runWithReadLock(() -> forEachConnection(worker));
    }

    /**
     * Refreshes the last seen time of identifying or connected devices and notifies the listeners of the change.
     *
     * @param connection a changed {@link BlePeripheral BLE connection}.
     */
    @Override
    public void onChanged(BlePeripheral connection) {
        if (!(connection instanceof BleCliqPdConnectionImpl)) {
            return;
        }

        // Identifying or connected devices may stop appearing in scans. A change in these states
        // therefore refreshes their last-seen time and sets them in range.
        if (isConnectedState(connection.getState())) {
            // Refresh when we last saw the device
            taskRunner.runWithWriteLock(() -> onConnectionChanged(connection));
        }

        // Sent for every change, not only for new connections, so registries can add or drop a
        // connection when its in-range state or filter result changes.
        postConnectionAdded((BleCliqPdConnectionImpl) connection);
    }

    interface ConnectionAddedListener {

        /**
         * Invoked when a new connection is added and whenever a connection changes.
         *
         * @param connection the added or changed connection.
         */
        void onConnectionAdded(BleCliqPdConnectionImpl connection);
    }
}
