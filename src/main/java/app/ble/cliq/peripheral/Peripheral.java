package app.ble.cliq.peripheral;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.cache.notify.MacAddress;

public interface Peripheral<T extends DeviceData> {
    /**
     * PeripheralOperation reads the current key through this and casts the result to
     * PairedPeripheral.
     */
    T getActiveDevice();

    MacAddress getMacAddress();

    /**
     * Gets the {@link DeviceData} for this {@link Peripheral}.
     *
     * @return A {@link DeviceData} for this peripheral or {@code null}
     */
    @Nullable
    T getStoredDevice();

    boolean isBonded();

    String getName();

    /**
     * Gets the strength of the connection signal.
     */
    int getRssi();

    @NonNull
    ConnectionState getState();

    /** Whether the scanner has seen this peripheral recently (in range). */
    boolean isPaired();
}
