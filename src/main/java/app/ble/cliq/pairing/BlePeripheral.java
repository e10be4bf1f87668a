package app.ble.cliq.pairing;

import android.os.Handler;

import app.ble.cliq.peripheral.Peripheral;
import app.ble.schedule.Scheduler;
import app.chain.ble.CommandFactory;
import app.chain.ble.NotificationFactory;

/**
 * The protected members supply PeripheralOperation with its handler, scheduler, notifier and
 * background listener hooks.
 */
public abstract class BlePeripheral implements Peripheral<PairedPeripheral>{
    /** Starts a connection to this peripheral; {@code true} if it started. */
    public abstract boolean requestDeviceConnection();

    public abstract void disconnect();

    protected abstract Handler getHandler();

    public abstract boolean isConnected();

    /** Listener for state changes to this Cliq key {@link Peripheral}. */
    public interface BlePeripheralListener {
        /** Called if there is a change to the state of this Cliq key and provides a reference to the changed Cliq key. */
        default void onChanged(BlePeripheral peripheral) {}

        /** Called if there is an error connecting to this Cliq key and provides a reference to the Cliq key. */
        default void onConnectionError(BlePeripheral peripheral, ConnectionError connectionError) {}
    }

    /**
     * Listeners come in three sets: plain, UI and background. PeripheralOperation uses the
     * background set to watch for disconnects.
     */
    public abstract void addListener(BlePeripheralListener listener);

    protected abstract void addBackgroundListener(BlePeripheralListener listener);

    public abstract void removeListener(BlePeripheralListener listener);

    /**
     * PeripheralOperation calls this after it succeeds or fails, before its own callback.
     */
    protected abstract void resetState();

    /**
     * While this is false, PeripheralOperation.start returns false and does not start.
     */
    protected abstract boolean hasPendingOperation();

    public abstract void addUiListener(BlePeripheralListener listener);

    protected abstract CommandFactory getGatt();

    protected abstract Scheduler getScheduler();

    protected abstract NotificationFactory getNotifier();

    protected abstract void removeBackgroundListener(BlePeripheralListener stateListener);

    public abstract void removeUiListener(BlePeripheralListener peripheralListener);
}
