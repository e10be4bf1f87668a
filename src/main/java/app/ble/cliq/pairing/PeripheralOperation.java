package app.ble.cliq.pairing;

import android.content.Context;
import android.os.Handler;

import androidx.annotation.Nullable;

import app.ble.cliq.peripheral.ConnectionState;
import app.ble.scan.BleStateReceiver;
import app.ble.schedule.Scheduler;
import app.chain.ble.BleCommand;
import app.chain.ble.BleResponse;
import app.chain.ble.CommandFrame;
import app.chain.ble.NotificationFactory;
import app.chain.ble.ResponseFrame;
import d.a.a.a.c.util.ReadWriteLockHelper;
import app.function.Consumer;
import app.key.CliqKey;
import app.key.CliqPd;
import app.platform.log.Logger;

/**
 * For executing sequences of BLE calls.
 */
public abstract class PeripheralOperation {
    /** For writing log messages. */
    private final Logger logger = new Logger(this, "BleCliqPdOperation");
    /** When this operation began. */
    private long startTime = 0;
    /** When this operation ended. */
    private long endTime = 0;
    /** The current state of this operation. */
    private OperationState state = OperationState.PENDING;
    /** Used to keep the state consistent across multiple threads. */
    private final ReadWriteLockHelper lock = new ReadWriteLockHelper();
    /** Listener for state changes to this peripheral. */
    private final BlePeripheral.BlePeripheralListener stateListener =
        new BlePeripheral.BlePeripheralListener() {
            // Fires on every peripheral change while the operation is active. Only a transition to
            // DISCONNECTED fails it.
            @Override
            public void onChanged(final BlePeripheral peripheral) {
                // Just in case the connection was lost.
                if (peripheral.getState() == ConnectionState.DISCONNECTED) {
                    // onDisconnected runs before fail, so the subclass sees the disconnect before
                    // onFailed. A repeated fail returns without callbacks.
                    onDisconnected();
                    fail();
                }
            }
        };
    /** The peripheral this operation runs on. */
    private final BlePeripheral peripheral;
    /** Handler the operation is started on. */
    private final Handler mainHandler;
    /** Handler that posted operation work runs on. */
    private Handler operationHandler;
    /**
     * Used to send actions to the Bluetooth™ Stack and wait for a response.
     */
    private final Scheduler scheduler;

    /**
     * Use to communicate with the Bluetooth™ Stack.
     */
    private final NotificationFactory notifier;
    /**
     * Receiver used to detect if Bluetooth™ has been disabled.
     */
    private final BleStateReceiver bluetoothListener;
    /** Context the receiver is registered with when the operation starts. */
    private final Context context;

    /** Init. */
    protected PeripheralOperation(Context context, BlePeripheral peripheral) {
        // Handler, scheduler and notifier are captured once, so later replacements on the
        // peripheral are not seen.
        this.peripheral = peripheral;
        this.mainHandler = peripheral.getHandler();
        this.operationHandler = peripheral.getHandler();
        this.scheduler = peripheral.getScheduler();
        peripheral.getGatt();
        this.notifier = peripheral.getNotifier();
        // The receiver is created on construction and registered on start. It is unregistered
        // only in fail or succeed.
        this.bluetoothListener = new BluetoothStateListener(this);
        this.context = context;
    }

    private Handler getHandler() {
        // Read under the read lock because operationHandler is not final.
        return lock.readValue(this::getOperationHandler);
    }

    /** Returns {@code true} if this operation has either succeeded or failed already. */
    private boolean isDone() {
        final OperationState status = getStatus();
        // PENDING and STARTED both count as not done.
        return (status == OperationState.SUCCEEDED) || (status == OperationState.FAILED);
    }

    private void markStarted() {
        // An operation runs at most once. A second start throws here while holding the write lock.
        if (state != OperationState.PENDING) {
            throw new IllegalStateException("Trying to start same operation twice.");
        }
        startTime = System.currentTimeMillis();
        state = OperationState.STARTED;
    }

    private Handler getOperationHandler() {
        return operationHandler;
    }

    private OperationState getState() {
        return state;
    }

    /**
     * Returns false and stays PENDING when the peripheral reports no pending operation. Otherwise
     * it returns true, even if it fails right away.
     */
    public boolean start() {
        if (!peripheral.hasPendingOperation()) {
            return false;
        }
        lock.runWithWriteLock(this::markStarted);
        bluetoothListener.register(context);
        // Registered before the state check below, so a disconnect between the two is still
        // caught.
        peripheral.addBackgroundListener(stateListener);
        // Immediately check the state just in case the connection was lost.
        if (peripheral.getState() == ConnectionState.DISCONNECTED) {
            onDisconnected();
            fail();
        } else {
            // The final call to run.
            mainHandler.post(this::performOperation);
        }
        return true;
    }

    /** Call when this operation is done, but was unsuccessful. */
    protected void fail() {
        // Removed first so disconnect events stop calling fail while it runs.
        peripheral.removeBackgroundListener(stateListener);
        lock.lockWrite();
        try {
            // Only the first of fail and succeed changes the state. Later calls return here
            // without side effects.
            if (isDone()) {
                return;
            }
            this.endTime = System.currentTimeMillis();
            this.state = OperationState.FAILED;
        } finally {
            lock.unlockWrite();
        }
        // Stop listening for Bluetooth™ turning off.
        bluetoothListener.unregisterSafely();
        // Reset the state of the peripheral.
        peripheral.resetState();
        // Runs outside the lock, after the peripheral is reset, and at most once per operation.
        onFailed(peripheral);
    }

    /** Time spent on this operation. */
    protected long getDuration() {
        // Only meaningful once done, because endTime stays 0 until then. A start of 1000 and an
        // end of 1750 give 750 ms.
        return endTime - startTime;
    }

    public OperationState getStatus() {
        // Reads under the read lock so a state written on another thread is seen.
        return lock.readValue(this::getState);
    }

    /** Call to perform the operation. */
    protected abstract void performOperation();

    /** Called if this operation fails. */
    protected abstract void onFailed(BlePeripheral peripheral);

    /** Called if this operation succeeds. */
    protected abstract void onSucceeded(BlePeripheral peripheral);

    /**
     * Posts the runnable to the handler for this operation.
     */
    protected void post(Runnable runnable) {
        // Posts to operationHandler, which starts as the peripheral's handler.
        getHandler().post(runnable);
    }

    /** Always called when disconnected during the middle of an operation. */
    protected abstract void onDisconnected();

    /** Call when this operation is done and was successful. */
    protected void succeed() {
        // Stop listening for the peripheral to disconnect.
        peripheral.removeBackgroundListener(stateListener);
        lock.lockWrite();
        try {
            // The same once-only guard as in fail, so succeeding after a failure changes nothing.
            if (isDone()) {
                return;
            }
            this.endTime = System.currentTimeMillis();
            this.state = OperationState.SUCCEEDED;
        } finally {
            lock.unlockWrite();
        }
        // Stop listening for Bluetooth™ to be turned off.
        bluetoothListener.unregisterSafely();
        // Reset the state of the peripheral.
        peripheral.resetState();
        // Runs outside the lock, after resetState, and at most once.
        onSucceeded(peripheral);
    }

    /** Gets the state of this operation. */
    public enum OperationState {
        /** Operation has not begun. */
        PENDING,
        /** Operation is running. */
        STARTED,
        /** Operation completed successfully. */
        SUCCEEDED,
        /** Operation failed. */
        FAILED
    }

    /**
     * Things that are available during an operation.
     *
     * @param <E> A base type representing the type of error that this operation generates.
     */
    public abstract class OperationContext<E> {
        /**
         * Operations can save an error so that other steps can access it.
         */
        private E error;

        protected OperationContext() {
        }

        /**
         * Schedules a write of the command; {@code onSuccess} gets the response, {@code onFailure} runs on failure.
         */
        public void scheduleWrite(CommandFrame command, Consumer<ResponseFrame> onSuccess, Runnable onFailure) {
            // Delegates to the peripheral's scheduler. Exactly one of the callbacks is expected
            // per write.
            scheduler.enqueueDescriptorRequest(command, onSuccess, onFailure);
        }

        public void scheduleRead(BleCommand command, Consumer<BleResponse> onSuccess, Runnable onFailure) {
            scheduler.enqueueCharacteristicRequest(command, onSuccess, onFailure);
        }

        public NotificationFactory getGatt() {
            return notifier;
        }

        /**
         * Null until some step reports an error.
         */
        public E getError() {
            return error;
        }

        /**
         * Gets the handler of the peripheral.
         */
        public Handler getHandler() {
            // Returns the handler captured at construction, not operationHandler.
            return mainHandler;
        }

        /**
         * Gets the key of the active device, or {@code null} if there is none.
         */
        @Nullable
        public CliqKey getCharacteristic() {
            final CliqPd pd = getPeripheral();
            return pd == null ? null : pd.getKey();
        }

        /**
         * Gets the active device of the peripheral used by this operation.
         */
        @Nullable
        public PairedPeripheral getPeripheral() {
            // May be null. getCharacteristic checks for that before reading the key.
            return (PairedPeripheral)peripheral.getActiveDevice();
        }

        /** Returns {@code true} if this operation has either succeeded or failed already. */
        public boolean isDone() {
            return PeripheralOperation.this.isDone();
        }

        /**
         * Overwrites any stored error. OperationStep.reportError only calls this while none is
         * stored, so the first error is kept.
         */
        public void setError(E error) {
            this.error = error;
        }
    }

    private class BluetoothStateListener extends BleStateReceiver {
        private final PeripheralOperation operation;

        BluetoothStateListener(PeripheralOperation operation) {
            this.operation = operation;
        }

        @Override
        protected void onBluetoothOff() {
            // Failing marks the operation done, so later steps skip and the receiver is
            // unregistered.
            logger.warn("Bluetooth turned off. Failing operation...");
            // Fail this operation since Bluetooth™ was turned off.
            operation.fail();
        }

        @Override
        protected void onBluetoothOn() {}
    }
}
