/*
 * A repository of BlePeripherals that can be narrowed by a filter and that tells listeners when
 * peripherals are added or removed.
 */
package app.ble.cliq.pairing;

import app.ble.cliq.peripheral.PeripheralRepository;

public interface PeripheralManager extends PeripheralRepository<BlePeripheral, PeripheralManager> {
    /**
     * Listener for peripherals being added to or removed from this manager.
     */
    interface ManagerListener {
        void onAdded(BlePeripheral peripheral);

        void onRemoved(BlePeripheral peripheral);
    }

    /**
     * Background and UI listeners are kept apart, so unregister with the call that matches the
     * registration.
     */
    void registerBackgroundListener(final ManagerListener listener);

    void registerUiListener(final ManagerListener listener);

    void unregisterBackgroundListener(ManagerListener listener);

    void unregisterUiListener(ManagerListener listener);

}
