/*
 * Base for one operation run against a USB connection, moving from PENDING to STARTED and then to
 * SUCCEEDED or FAILED. start() checks the connection, registers a listener that fails the run on
 * disconnection, and posts onStart() to the connection's handler. Subclasses end the run with
 * succeed() or fail(); only the first of these settles the state, clears the connection's state
 * and calls its hook. State is read and written under a read/write lock. OperationContext gives
 * steps the device data, command factory, handler, command queue and one stored value.
 */
package d.a.a.a.e.usb;

import android.os.Handler;

import app.function.Consumer;
import app.key.CliqKey;
import app.key.CliqPd;
import app.chain.ble.CommandFactory;
import app.chain.ble.CommandFrame;
import app.chain.ble.ResponseFrame;
import d.a.a.a.c.util.ReadWriteLockHelper;
import usb.queue.CommandQueue;
import usb.state.ConnectionState;

public abstract class ConnectionOperation {
    private final UsbPdConnection connection;
    private final CommandFactory dataStore;
    private final Handler mainHandler;
    private final ReadWriteLockHelper lock = new ReadWriteLockHelper();
    private final CommandQueue commandQueue;
    /**
     * Registered only while the run is active; on DISCONNECTED it calls onDisconnected() and then
     * fail(), which does nothing if the run already ended.
     */
    private final UsbPdConnection.ConnectionListener listener = new UsbPdConnection.ConnectionListener() {
        @Override
        public void onChanged(UsbPdConnection info) {
            if (info.getState() == ConnectionState.DISCONNECTED) {
                onDisconnected();
                fail();
            }
        }
    };
    private Handler workHandler;
    private long startTime = 0;
    private long endTime = 0;
    private OperationState state = OperationState.PENDING;

    protected ConnectionOperation(UsbPdConnection connection) {
        this.connection = connection;
        this.mainHandler = connection.getHandler();
        // Both handlers come from the connection, so onStart() and postToHandler() tasks run on
        // the same handler.
        this.workHandler = connection.getHandler();
        this.commandQueue = connection.getEventSender();
        this.dataStore = connection.getHelper();
    }

    private boolean isFinished() {
        OperationState state = getCurrentState();
        return state == OperationState.SUCCEEDED || state == OperationState.FAILED;
    }

    /**
     * Runs under the write lock from start(), so each operation object can be started at most
     * once.
     */
    private void markStarted() {
        if (this.state != OperationState.PENDING) {
            throw new IllegalStateException("Trying to start same operation twice.");
        }
        this.startTime = System.currentTimeMillis();
        this.state = OperationState.STARTED;
    }

    protected abstract void onStart();

    protected abstract void onSuccess(UsbPdConnection info);

    protected abstract void onDisconnected();

    protected abstract void onFailure(UsbPdConnection info);

    protected void postToHandler(Runnable task) {
        Handler handler = getSafeHandler();
        handler.post(task);
    }

    /**
     * Meaningful only after succeed() or fail(); before that endTime is still 0, so the result is
     * zero or negative.
     */
    protected long getDuration() {
        return endTime - startTime;
    }

    private Handler getSafeHandler() {
        return lock.readValue(this::getWorkHandler);
    }

    private Handler getWorkHandler() {
        return workHandler;
    }

    /**
     * Removes the listener before locking, then sets FAILED only if not already finished. The
     * early return still unlocks in finally and skips clearState() and onFailure(), so a repeat
     * fail() or a fail() after succeed() has no further effect.
     */
    protected void fail() {
        connection.notifyListenerRemoved(listener);
        lock.lockWrite();
        try {
            if (isFinished()) {
                return;
            }
            endTime = System.currentTimeMillis();
            state = OperationState.FAILED;
        } finally {
            lock.unlockWrite();
        }
        connection.clearState();
        onFailure(connection);
    }

    private OperationState readState() {
        return state;
    }

    public OperationState getCurrentState() {
        return lock.readValue(this::readState);
    }

    /**
     * Returns false and leaves the state at PENDING when isBusy() is false. If the connection is
     * already DISCONNECTED, the run fails at once instead of posting onStart(), and true is still
     * returned.
     */
    public boolean start() {
        if (!connection.isBusy()) {
            return false;
        }
        lock.runWithWriteLock(this::markStarted);
        connection.notifyListenerAdded(listener);
        if (connection.getState() == ConnectionState.DISCONNECTED) {
            onDisconnected();
            fail();
            return true;
        }
        Handler handler = mainHandler;
        handler.post(this::onStart);
        return true;
    }

    protected void succeed() {
        connection.notifyListenerRemoved(listener);
        lock.lockWrite();
        try {
            if (isFinished()) {
                return;
            }
            endTime = System.currentTimeMillis();
            state = OperationState.SUCCEEDED;
        } finally {
            lock.unlockWrite();
        }
        connection.clearState();
        onSuccess(connection);
    }

    public enum OperationState {
        PENDING,
        STARTED,
        SUCCEEDED,
        FAILED
    }

    /**
     * Inner class, so each context is bound to its operation's connection, factory and handler;
     * the value slot is set and read without the lock.
     */
    public abstract class OperationContext<E> {
        private E value;

        protected OperationContext() {
        }

        public UsbCliqPd getDeviceData() {
            return (UsbCliqPd) connection.getConfig();
        }

        public CommandFactory getDataStore() {
            return dataStore;
        }

        public boolean isDone() {
            return ConnectionOperation.this.isFinished();
        }

        public void setDeviceData(UsbCliqPd data) {
            connection.onPdChanged(data);
        }

        public void setValue(E value) {
            this.value = value;
        }

        public E getValue() {
            return value;
        }

        public CliqKey getConfig() {
            CliqPd pd = getDeviceData();
            return pd == null ? null : pd.getKey();
        }

        public Handler getHandler() {
            return mainHandler;
        }

        public void enqueueCommand(CommandFrame frame, Consumer<ResponseFrame> onSuccess, Runnable onFailure) {
            commandQueue.enqueue(frame, onSuccess, onFailure);
        }
    }
}
