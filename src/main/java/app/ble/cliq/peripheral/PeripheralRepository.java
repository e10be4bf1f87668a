package app.ble.cliq.peripheral;

import java.util.Collection;

/**
 * U is the repository's own type, as in PeripheralManager extends
 * PeripheralRepository<BlePeripheral, PeripheralManager>.
 */
public interface PeripheralRepository<T extends Peripheral, U extends PeripheralRepository<T, U>> {
    /**
     * Get an unordered collection of all the Peripherals in this repository.
     */
    Collection<T> getAll();
}
