/*
 * Startup wiring for the BLE layer: initialize prepares event tracking, the cache over the given
 * storage and the scanner singleton, and attachScanner hands that scanner singleton to the
 * peripheral manager.
 */
package app.ble;

import android.content.Context;

import app.ble.cliq.pairing.PeripheralManagerProvider;
import app.ble.scan.BleCliqScanner;
import app.cache.CliqCache;
import d.a.a.a.c.tracking.EventTracker;
import app.keystatus.StatusFormatter;
import app.storage.Storage;

/**
 * Sets up the shared LE facilities and attaches the scanner to the peripheral manager.
 */
public final class LeInitializer {

    public static void initialize(final Context context, final Storage storage) {
        EventTracker.initialize(context, new StatusFormatter());
        CliqCache.getInstance().initialize(storage);
        // Throws UnsupportedOperationException without BLE support; tracking and cache set up
        // above stay initialized then.
        BleCliqScanner.getInstance().init(context);
    }


    public static void attachScanner(final Context context) {
        PeripheralManagerProvider.getInstance()
                .initialize(context, BleCliqScanner.getInstance());
    }
}
