package ble.queue;

import android.os.Handler;

import app.cache.notify.ByteString;
import app.function.Consumer;
import app.chain.ble.ActionType;
import app.chain.ble.BleCommand;
import app.chain.ble.BleResponse;
import app.chain.ble.CommandFrame;
import app.chain.ble.ResponseFrame;
import app.platform.log.Logger;
import app.ble.schedule.Scheduler;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Serializes request and response exchanges over one transport, one write or read at a time. State
 * is touched only on the handler thread, and every public method except cancelAll throws on any
 * other thread.
 */
public class CommunicationQueue implements Scheduler {
    private static final Request noopRequest;

    /**
     * Time after which a pending read or write is given up.
     */
    private static final long SYNC_TIMEOUT_MS = 5100L;

    static {
        // These requests are built but not kept.
        new StaticRequest(ActionType.ONLINE_OPEN);
        new StaticRequest(ActionType.ACTIVATE);
        new StaticRequest(ActionType.ACTIVATE_AND_ONLINE_OPEN);
        noopRequest = new NullRequest();
    }

    /**
     * Receiver of responses read from the asynchronous channel.
     */
    private final Consumer<BleResponse> asyncCallback;

    /**
     * Receiver of commands read from the asynchronous channel.
     */
    private final Consumer<BleCommand> syncCallback;

    /**
     * Requests waiting to be written.
     */
    private final Queue<Request> pending = new ConcurrentLinkedQueue<>();

    /**
     * Handler whose thread runs the queue, its timeouts and the callbacks.
     */
    private final Handler handler;

    /**
     * Transport that reads and writes the frames.
     */
    private final Transport transport;

    /**
     * Kept as one instance so removeCallbacks in cancelTimeout removes exactly what startTimeout
     * posted.
     */
    private final Runnable timeoutAction = () -> onTimeout();

    /**
     * Current {@link IoState}.
     */
    private IoState ioState = IoState.IDLE;

    /**
     * Current {@link SyncState}.
     */
    private SyncState syncState = SyncState.IDLE;

    /**
     * Request currently being sent; a {@link NullRequest} before any request has been started.
     */
    private Request currentRequest = noopRequest;
    private final Logger log = new Logger(this, "BleCliqCommunicationQue");

    public CommunicationQueue(Handler handler, Transport transport, Consumer<BleCommand> syncCallback, Consumer<BleResponse> asyncCallback) {
        this.handler = handler;
        this.transport = transport;
        this.syncCallback = syncCallback;
        this.asyncCallback = asyncCallback;
    }

    /**
     * Starts the next read or write when no I/O is running.
     */
    private void dispatch() {
        // The order sets priority: an announced sync response is read before async data, and a new
        // request starts only when nothing is owed.
        if (ioState == IoState.IDLE) {
            if (syncState == SyncState.SYNC_RECEIVED || syncState == SyncState.SYNC_RECEIVED_ASYNC_RECEIVED) {
                readSync();
            } else if (syncState == SyncState.ASYNC_RECEIVED || syncState == SyncState.ASYNC_RECEIVED_AWAITING_SYNC) {
                readAsync();
            } else if (syncState == SyncState.IDLE) {
                startNextRequest();
            }
        }
    }

    private void handleNotificationAvailable() {
        // A further async notice while one is already pending changes nothing, since one read
        // serves it.
        if (syncState == SyncState.IDLE) {
            startTimeout();
            syncState = SyncState.ASYNC_RECEIVED;
        } else if (syncState == SyncState.AWAITING_SYNC) {
            // The async read goes first, and readAsync then returns to AWAITING_SYNC.
            startTimeout();
            syncState = SyncState.ASYNC_RECEIVED_AWAITING_SYNC;
        } else if (syncState == SyncState.SYNC_RECEIVED) {
            // The announced sync response is still read first; readSync then leaves the async
            // read owed.
            startTimeout();
            syncState = SyncState.SYNC_RECEIVED_ASYNC_RECEIVED;
        }
        dispatch();
    }

    private void deliverAsyncResponse(BleResponse response) {
        asyncCallback.accept(response);
    }

    private void deliverSyncResponse(BleCommand command) {
        syncCallback.accept(command);
    }

    /**
     * Parses a frame read from the asynchronous channel and delivers it as a command or else as a response.
     *
     * @param frame the frame to route.
     */
    private void routeAsyncRequest(ByteString frame) {
        // A frame is tried as a command first. A frame that parses as neither is dropped.
        BleCommand command = BleCommand.tryParse(frame);
        if (command == null) {
            BleResponse response = BleResponse.tryParse(frame);
            if (response != null) {
                // Posted so the callback runs after the queue has finished its state change.
                handler.post(() -> deliverAsyncResponse(response));
            }
        } else {
            handler.post(() -> deliverSyncResponse(command));
        }
    }

    private void handleAsyncResponse(ByteString frame) {
        routeAsyncRequest(frame);
        ioState = IoState.IDLE;
        // Keep the timer running while a sync response is still owed.
        if (syncState == SyncState.IDLE) {
            cancelTimeout();
        } else {
            startTimeout();
        }
        dispatch();
    }

    private void handleSyncInited() {
        // A sync notice when no response is awaited is ignored.
        if (syncState == SyncState.AWAITING_SYNC || syncState == SyncState.ASYNC_RECEIVED_AWAITING_SYNC) {
            syncState = SyncState.SYNC_RECEIVED;
            startTimeout();
            dispatch();
        }
    }

    /**
     * Handles a sync response.
     *
     * @param frame
     *         the frame that was read.
     */
    private void handleSyncResponse(ByteString frame) {
        // A rejected frame leaves the read open, so it ends in a timeout and a rewrite.
        if (currentRequest.handleResponse(frame)) {
            cancelTimeout();
            ioState = IoState.IDLE;
            dispatch();
        }
    }

    /**
     * Called when the current operation timed out or could not be started.
     */
    private void onTimeout() {
        cancelTimeout();
        // A stalled async read does not fail the current request. If a sync response is still
        // owed, the timer restarts and the wait goes on.
        if (ioState == IoState.READING_ASYNC) {
            ioState = IoState.IDLE;
            if (syncState != SyncState.IDLE) {
                startTimeout();
                dispatch();
                return;
            }
        } else {
            ioState = IoState.IDLE;
            syncState = SyncState.IDLE;
            // The same frame is written again. Refused I/O calls here directly, so those retries
            // happen without waiting for the timer.
            if (currentRequest.shouldRetry()) {
                writeSync();
                return;
            }
            currentRequest.notifyFailure();
        }
        startNextRequest();
    }

    private void startNextRequest() {
        // Both channels must be idle, so a request never overlaps another request or a pending
        // read.
        if (ioState != IoState.IDLE || syncState != SyncState.IDLE) {
            return;
        }
        Request next = pending.poll();
        if (next != null) {
            currentRequest = next;
            writeSync();
        }
    }

    private void readAsync() {
        startTimeout();
        ioState = IoState.READING_ASYNC;
        // Set before the read so that a refused read, handled as a timeout, sees the new state.
        syncState = syncState == SyncState.ASYNC_RECEIVED_AWAITING_SYNC ? SyncState.AWAITING_SYNC : SyncState.IDLE;
        if (!transport.requestRead()) {
            log.warn("Could not read async");

            onTimeout();
        }
    }

    private void readSync() {
        startTimeout();
        ioState = IoState.READING_SYNC;
        syncState = syncState == SyncState.SYNC_RECEIVED_ASYNC_RECEIVED ? SyncState.ASYNC_RECEIVED : SyncState.IDLE;
        if (!transport.requestRead()) {
            log.warn("Could not read sync.");
            onTimeout();
        }
    }

    private void startTimeout() {
        // Only one timeout is ever pending, and each step restarts it for the full period.
        cancelTimeout();
        handler.postDelayed(timeoutAction, SYNC_TIMEOUT_MS);
    }

    private void cancelTimeout() {
        handler.removeCallbacks(timeoutAction);
    }

    private void checkHandlerThread() {
        if (handler.getLooper().getThread() != Thread.currentThread()) {
            throw new UnsupportedOperationException("Method should be called on handler thread.");
        }
    }

    /**
     * Called on the handler thread to issue an I/O write request for the current synchronous command.
     */
    private void writeSync() {
        startTimeout();

        ioState = IoState.WRITING_SYNC;
        // A request that expects no reply finishes on the write result alone.
        syncState = currentRequest.expectsResponse() ? SyncState.AWAITING_SYNC : SyncState.IDLE;
        if (!transport.write(currentRequest.getFrame())) {
            log.warn("Could not write sync.");
            onTimeout();
        }
    }

    /**
     * Cancels the timeout, resets the I/O states and drops all pending requests.
     */
    public void reset() {
        // currentRequest is kept, and no failure callback runs for the dropped requests.
        checkHandlerThread();
        cancelTimeout();
        ioState = IoState.IDLE;
        syncState = SyncState.IDLE;
        pending.clear();
    }

    /**
     * Enqueues a new descriptor request for the transport of the queue.
     *
     * @param characteristic
     *         the frame to send.
     * @param callback
     *         callback to invoke for a response.
     * @param failureCallback
     *         callback for failed requests.
     */
    public void enqueueDescriptorRequest(CommandFrame characteristic, Consumer<ResponseFrame> callback, Runnable failureCallback) {
        checkHandlerThread();
        pending.add(new DescriptorRequest(handler, characteristic, callback, failureCallback));
        startNextRequest();
    }

    /**
     * Enqueues a new characteristic request for the transport of the queue.
     *
     * @param service
     *         the frame to send.
     * @param callback
     *         callback to invoke for a response.
     * @param failureCallback
     *         callback for failed requests.
     */
    public void enqueueCharacteristicRequest(BleCommand service, Consumer<BleResponse> callback, Runnable failureCallback) {
        checkHandlerThread();
        pending.add(new CharacteristicRequest(handler, service, callback, failureCallback));
        startNextRequest();
    }

    /**
     * Handles a notification of the remote characteristic.
     *
     * @param frame
     *         the frame that was notified.
     */
    public void onNotification(ByteString frame) {
        checkHandlerThread();
        NotificationType type = NotificationType.fromFrame(frame);
        switch (type) {
            case KEY_SYNC_RESPONSE_AVAILABLE:
            case PD_SYNC_RESPONSE_AVAILABLE:
                handleSyncInited();
                break;
            case KEY_ASYNC_COMMAND_AVAILABLE:
            case KEY_ASYNC_RESPONSE_AVAILABLE:
                handleNotificationAvailable();
                break;
            default:
                log.warn(String.format("Received unexpected notification %s (%s)", type, frame));
        }
    }

    /**
     * Handles the result of a remote characteristic read.
     *
     * @param frame
     *         the frame that was read.
     */
    public void onReadResult(ByteString frame) {
        checkHandlerThread();
        // Read results that arrive when no read is open are ignored.
        if (ioState == IoState.READING_SYNC) {
            handleSyncResponse(frame);
        } else if (ioState == IoState.READING_ASYNC) {
            handleAsyncResponse(frame);
        }
    }

    /**
     * Called when a synchronous write has completed.
     */
    public void onWriteResult() {
        checkHandlerThread();
        if (ioState == IoState.WRITING_SYNC) {
            ioState = IoState.IDLE;
            // With no reply owed the request is done. Otherwise the timer now bounds the wait for
            // the reply notice.
            if (syncState == SyncState.IDLE) {
                cancelTimeout();
            } else {
                startTimeout();
            }
            dispatch();
        }
    }

    /**
     * Cancels the timeout, drops the pending requests and resets the queue on the handler thread.
     */
    public void cancelAll() {
        // Callable from any thread: it touches only the handler and the concurrent queue, and
        // leaves the rest of reset to the handler thread.
        cancelTimeout();
        pending.clear();
        if (handler.getLooper().getThread() == Thread.currentThread()) {
            reset();
        } else {
            handler.post(this::reset);
        }
    }

    /**
     * State of the synchronous and asynchronous channels.
     */
    private enum SyncState {
        /**
         * Nothing to read and no response awaited.
         */
        IDLE,
        /**
         * A sync response is expected but not yet announced.
         */
        AWAITING_SYNC,
        /**
         * A sync response was announced and is read next.
         */
        SYNC_RECEIVED,
        /**
         * A sync response was announced and is read next; async data was announced as well and is
         * read after it.
         */
        SYNC_RECEIVED_ASYNC_RECEIVED,
        /**
         * Async data was announced and no sync response is owed.
         */
        ASYNC_RECEIVED,
        /**
         * Async data was announced while a sync response is also owed.
         */
        ASYNC_RECEIVED_AWAITING_SYNC,
    }

    /**
     * Current I/O operation of the transport.
     */
    private enum IoState {
        /**
         * There is currently no write and no read waiting for a BLE response.
         */
        IDLE,

        /**
         * A synchronous write is in progress.
         */
        WRITING_SYNC,

        /**
         * The BLE transport is waiting for a synchronous response.
         */
        READING_SYNC,

        /**
         * The BLE transport is waiting for an asynchronous response.
         */
        READING_ASYNC,
    }
}
