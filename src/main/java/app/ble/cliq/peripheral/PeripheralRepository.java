package app.ble.cliq.peripheral;

import app.function.Predicate;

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

    int size();

    boolean isEmpty();

    /**
     * Gets a repository of the Peripherals in this repository that the filter accepts.
     */
    U getSubList(Predicate<T> filter);
}
