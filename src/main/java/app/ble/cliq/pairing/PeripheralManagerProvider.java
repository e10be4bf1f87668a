package app.ble.cliq.pairing;

import android.content.Context;

import app.ble.scan.BleCliqScanner;
import app.cache.notify.MacAddress;
import app.chain.UninitializedException;
import app.function.Predicate;

/** Provides access to {@link BlePeripheral}s and {@link PeripheralManager}s. */
public class PeripheralManagerProvider {
    private static final PeripheralManagerProvider instance = new PeripheralManagerProvider();

    /**
     * Volatile so that a manager set by initialize on one thread is seen by getImpl on another.
     */
    private volatile BleCliqPdConnectionManager impl;

    private PeripheralManagerProvider() {
    }

    private BleCliqPdConnectionManager getImpl() {
        // Reads the field once so the null check and the return see the same value.
        final BleCliqPdConnectionManager impl = this.impl;
        if (impl == null) {
            // Thrown by every call made before initialize.
            throw new UninitializedException("BleCliqPdConnectionMana");
        }
        return impl;
    }

    public static PeripheralManagerProvider getInstance() {
        return instance;
    }

    /**
     * Gets a {@link BlePeripheral} from the provider.
     *
     * @param deviceData the MAC address of this peripheral
     */
    public BlePeripheral getPeripheral(MacAddress deviceData) {
        return getImpl().getConnection(deviceData);
    }

    public PeripheralManager getManager(Predicate<BlePeripheral> predicate) {
        return getImpl().createRegistry(predicate);
    }

	/**
	 * {@link #getInstance()} is safe to call before this method, but the {@link PeripheralManagerProvider} will not function unless
	 * an {@code initialize} is called first.
	 */
	public void initialize(Context context, BleCliqScanner scanner) {
		synchronized (this) {
			// Only the first call creates the manager. Later calls keep it and ignore their
			// context and scanner.
			if (this.impl == null) {
				this.impl = new BleCliqPdConnectionManager(context, scanner);
			}
		}
	}
}
