package app.ble.cliq.pairing;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;

import androidx.core.content.ContextCompat;

import app.ble.scan.BleCliqScanner;
import app.ble.scan.BleStateReceiver;
import app.chain.SystemClock;
import app.cache.notify.BackgroundThreadHandler;
import app.cache.notify.MacAddress;
import app.function.Function;
import app.function.Predicate;
import app.platform.log.Logger;

import java.util.Objects;

/**
 * Wires a BleCliqPdConnectionScanner to the shared BLE scanner and to Bluetooth on/off broadcasts.
 * Hands out single connections and filtered registries.
 */
class BleCliqPdConnectionManager {

    private final BleCliqPdConnectionScanner scanner;
    private final Function<MacAddress, BluetoothDevice> deviceLookup;
    private final Logger logger = new Logger(this, "BleCliqPdConnectionMana");

    /**
     * @param bleScanner The BLE scanner instance that senses devices in range.
     */
    BleCliqPdConnectionManager(Context context, BleCliqScanner bleScanner) {
        deviceLookup = bleScanner::getDevice;
        Handler handler = BackgroundThreadHandler.getOrCreateInstance();
        // Both lookups throw NullPointerException on a device without a Bluetooth service or
        // adapter, so construction fails there.
        BluetoothManager bluetoothManager = Objects.requireNonNull(ContextCompat.getSystemService(context, BluetoothManager.class));
        BluetoothAdapter bluetoothAdapter = Objects.requireNonNull(bluetoothManager.getAdapter());
        scanner = new BleCliqPdConnectionScanner(context, bluetoothAdapter, handler, new SystemClock());
        bleScanner.addListener("BleCliqPdConnectionUniv", scanner);

        BluetoothStateListener pairingStateBroadcastReceiver = new BluetoothStateListener(scanner);
        pairingStateBroadcastReceiver.register(context);
    }

    /**
     * @param macAddress The address of the requested connection.
     * @return The existing or newly created connection, or null if none could be restored.
     */
    BlePeripheral getConnection(MacAddress macAddress) {
        // May return null when the address is neither known nor restorable from the cache.
        return scanner.findOrCreateConnection(macAddress, deviceLookup);
    }

    /**
     * @param descriptor A filter that selects the connections to include.
     * @return A connection registry holding the connections accepted by the filter.
     */
    PeripheralManager createRegistry(Predicate<BlePeripheral> descriptor) {
        // The scanner holds its listeners weakly, so the returned registry can stop receiving
        // updates once nothing else references it.
        return BleCliqPdConnectionSet.create(scanner, descriptor);
    }

    private class BluetoothStateListener extends BleStateReceiver {

        private final BleCliqPdConnectionScanner scanner;

        /**
         * Constructor with the given scanner instance for notifications.
         *
         * @param scanner an instance that needs to be notified.
         */
        BluetoothStateListener(BleCliqPdConnectionScanner scanner) {
            this.scanner = scanner;
        }

        @Override
        protected void onBluetoothOn() {}

        /**
         * Turning Bluetooth off resets every known connection to disconnected. Turning it on needs
         * no action here, because later scan results mark devices seen again.
         */
        @Override
        protected void onBluetoothOff() {
            logger.info("onBleDisabled()");
            scanner.onBleDisabled();
        }
    }
}
