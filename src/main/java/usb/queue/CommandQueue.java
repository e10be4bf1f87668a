/*
 * Sends queued command frames one at a time through a CommandWriter and feeds incoming bytes to
 * the command in flight. Each send arms an 1100 ms timeout on the handler; when it fires, the
 * current command is resent if it allows a retry, otherwise it is completed and the next one
 * starts. enqueue, onResponse and clear must run on the handler's thread and throw otherwise.
 * resetAsync does no thread check and posts the rest of its reset. An idle placeholder marks that
 * nothing is in flight.
 */
package usb.queue;

import android.os.Handler;

import app.platform.log.Logger;
import app.cache.notify.ByteString;
import app.function.Consumer;
import app.chain.ble.CommandFrame;
import app.chain.ble.ResponseFrame;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CommandQueue {
    private static final QueuedCommand idleCommand = new IdleCommand();
    private final Logger log = new Logger(this, "UsbCliqCommunicationQue");
    private final CommandWriter writer;
    private final Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            advance();
        }
    };
    final private Handler handler;
    final private Queue<QueuedCommand> queue = new ConcurrentLinkedQueue<QueuedCommand>();
    private QueuedCommand current = idleCommand;

    public CommandQueue(Handler handler, CommandWriter writer) {
        this.handler = handler;
        this.writer = writer;
    }

    /**
     * Runs on timeout or failed write. For example, a SyncCommand is sent at most three times, the
     * first send plus two retries, before complete() posts its onDone.
     */
    private void advance() {
        cancelTimeout();
        if (current.retry()) {
            sendCurrent();
        } else {
            current.complete();
            current = idleCommand;
            startNext();
        }
    }

    private void startNext() {
        if (current == idleCommand) {
            QueuedCommand next = queue.poll();
            if (next != null) {
                current = next;
                sendCurrent();
            }
        }
    }

    private void startTimeout() {
        cancelTimeout();
        handler.postDelayed(timeoutTask, 1100);
    }

    private void cancelTimeout() {
        handler.removeCallbacks(timeoutTask);
    }

    private void checkThread() {
        if (handler.getLooper().getThread() != Thread.currentThread()) {
            throw new UnsupportedOperationException("Method should be called on handler thread.");
        }
    }

    private void sendCurrent() {
        /* Ensure we've set our timeout before we attempt to send the request. */
        startTimeout();
        // A failed write calls advance() at once, retrying or dropping the command without waiting
        // for the timeout.
        if (writer.write(current.getKey())) {
            return;
        }
        log.warn("Could not write sync.");
        advance();
    }

    public void clear() {
        checkThread();
        cancelTimeout();
        current = idleCommand;
        queue.clear();
    }

    public void enqueue(CommandFrame frame, Consumer<ResponseFrame> callback, Runnable onDone) {
        checkThread();
        queue.add(new SyncCommand(
                handler,
                frame,
                callback,
                onDone));
        startNext();
    }

    public void onResponse(ByteString bytes) {
        checkThread();
        // Each response chunk re-arms the timeout, so a multi-part reply times out only after 1100
        // ms with no bytes.
        startTimeout();
        // On a finished response the command posts its callback itself; complete() and onDone are
        // not called on this path.
        if (current.handleResponse(bytes)) {
            cancelTimeout();
            current = idleCommand;
            startNext();
        }
    }

    public void resetAsync() {
        cancelTimeout();
        queue.clear();
        handler.post(this::clear);
    }

    private static final class IdleCommand implements QueuedCommand {
        @Override
        public void complete() {
        }

        @Override
        public boolean retry() {
            return false;
        }

        @Override
        public ByteString getKey() {
            return ByteString.EMPTY;
        }

        @Override
        public boolean handleResponse(ByteString bytes) {
            return false;
        }
    }
}
