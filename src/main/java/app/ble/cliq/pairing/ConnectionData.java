package app.ble.cliq.pairing;

import app.cache.CliqCache;
import d.a.a.a.c.util.ReadWriteLockHelper;
import app.cache.notify.MacAddress;
import app.platform.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Name, RSSI and in-range state of one device, guarded by lock. Only the name is persisted, under
 * the key "ConnectionData." plus the MAC value. The callback runs only after a real change.
 */
class ConnectionData {

    private final CliqCache cache;

    private final ReadWriteLockHelper lock = new ReadWriteLockHelper();
    private final MacAddress macAddress;
    private String bleName;
    private int rssi;
    private boolean inRange;
    private final Runnable callback;

    private final Logger logger = new Logger(this, "ConnectionData");

    ConnectionData(CliqCache cache, MacAddress macAddress, String bleName, int rssi, Runnable callback) {
        this(cache, macAddress, bleName, rssi, true, callback);
    }

    private ConnectionData(CliqCache cache, MacAddress macAddress, String bleName, int rssi, boolean inRange, Runnable callback) {
        this.cache = cache;
        this.macAddress = macAddress;
        this.bleName = bleName;
        this.rssi = rssi;
        this.inRange = inRange;
        this.callback = callback;
    }

    /**
     * @param cache    the cache instance that contains this information.
     * @param callback run whenever the data changes.
     * @return the cached connection data, or null if none is cached or it cannot be read.
     */
    static ConnectionData load(CliqCache cache, MacAddress macAddress, Runnable callback) {
        String key = cacheKey(macAddress);
        String value = cache.getValue(key);
        if (value == null) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(value);
            String bleName = jsonObject.getString("bleName");
            // Only the name is stored, so a restored device starts with RSSI -127 and out of range
            // until it is seen again.
            return new ConnectionData(cache, macAddress, bleName, -127, false, callback);
        } catch (JSONException exception) {
            return null;
        }
    }

    private static String cacheKey(MacAddress macAddress) {
        return "ConnectionData." + macAddress.getValue();
    }

    private boolean setRssi(int newRssi) {
        if (this.rssi == newRssi) {
            return false;
        }

        this.rssi = newRssi;
        return true;
    }

    private boolean setNameAndRssi(String newBleName, int newRssi) {
        // Repeating the current name and RSSI still counts as a change while the device is out of
        // range, because this setter also sets inRange to true.
        if (this.bleName.equals(newBleName) && this.rssi == newRssi && this.inRange) {
            logger.debug("Ignoring new values...");
            return false;
        }

        this.bleName = newBleName;
        this.rssi = newRssi;
        this.inRange = true;
        return true;
    }

    private boolean saveToJson(JSONObject jsonObject) {
        try {
            jsonObject.put("bleName", bleName);
            return true;
        } catch (JSONException exception) {
            logger.warn("Unable to save data to cache.", exception);
            return false;
        }
    }

    private boolean setInRange(boolean newInRange) {
        if (this.inRange == newInRange) {
            return false;
        }

        this.inRange = newInRange;
        return true;
    }

    /**
     * @param newInRange the new in-range value; the callback runs if it changed.
     */
    private void updateInRange(boolean newInRange) {
        // The callback runs only when the flag actually flips, so the onInRange call made for
        // every scan result stays silent.
        if (lock.checkWithWriteLock(() -> setInRange(newInRange))) {
            logger.verbose(String.format("%s now considered in range.", macAddress));
            callback.run();
        }
    }

    /**
     * @return whether there is data for this {@link MacAddress MAC address} currently in the {@link CliqCache cache}.
     */
    private boolean isCached() {
        return cache.getValue(cacheKey(macAddress)) != null;
    }

    private String readBleName() {
        return bleName;
    }

    private Integer readRssi() {
        return rssi;
    }

    private boolean readInRange() {
        return inRange;
    }

    /**
     * The name used to advertise the bluetooth connection
     *
     * @return the name of the bluetooth
     */
    String getBleName() {
        return lock.readValue(this::readBleName);
    }

    MacAddress getMacAddress() {
        return macAddress;
    }

    /**
     * Updates the RSSI and runs the callback if it changed. Unlike {@link #updateNameAndRssi},
     * this does not write to the {@link CliqCache cache}.
     *
     * @param newRssi the new value to process and set.
     */
    void updateRssi(int newRssi) {
        // Unlike updateNameAndRssi, this never touches the cache.
        if (lock.checkWithWriteLock(() -> setRssi(newRssi))) {
            logger.verbose(String.format("%s now has new RSSI.", macAddress));
            callback.run();
        }
    }

    void updateNameAndRssi(String newBleName, int newRssi) {
        if (lock.checkWithWriteLock(() -> setNameAndRssi(newBleName, newRssi))) {
            // Scans only refresh an existing entry. An entry is first created by saveToCache after
            // a successful connect.
            if (isCached()) {
                // Refresh the cached copy if one exists.
                saveToCache();
            }
            logger.verbose(String.format("%s now has new bleName / RSSI.", macAddress));
            callback.run();
        }
    }

    /**
     * @return the last known RSSI value.
     */
    int getRssi() {
        Integer result = lock.readValue(this::readRssi);
        return result;
    }

    /**
     * @return whether the device is currently considered in range.
     */
    boolean isInRange() {
        return lock.checkWithReadLock(this::readInRange);
    }

    /**
     * Removes this connection's data from the cache.
     */
    void removeFromCache() {
        cache.removeValue(cacheKey(macAddress));
    }

    /**
     * Writes the name to JSON and saves it in the cache.
     */
    void saveToCache() {
        JSONObject result = new JSONObject();
        // Nothing is written if the name cannot be put into the JSON object.
        if (lock.checkWithReadLock(() -> saveToJson(result))) {
            cache.putValue(cacheKey(macAddress), result.toString());
        }
    }

    void onInRange() {
        updateInRange(true);
    }

    void onOutOfRange() {
        updateInRange(false);
    }
}
