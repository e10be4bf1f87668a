/*
 * One queued command. It holds the request frame, collects response chunks until they parse as a
 * whole frame, and posts that frame to the callback on the handler. retry() allows two resends and
 * clears any partial response each time, and complete() posts onDone.
 */
package usb.queue;

import android.os.Handler;

import app.cache.notify.ByteString;
import app.function.Consumer;
import app.chain.ble.CommandFrame;
import app.chain.ble.ResponseCode;
import app.chain.ble.ResponseFrame;

class SyncCommand implements QueuedCommand {
    private final Handler handler;
    private final CommandFrame request;
    private final Consumer<ResponseFrame> callback;
    private final Runnable onDone;
    private int attempts = 0;
    private ByteString result = ByteString.EMPTY;

    SyncCommand(Handler handler, CommandFrame request, Consumer<ResponseFrame> callback, Runnable onDone) {
        this.handler = handler;
        this.request = request;
        this.callback = callback;
        this.onDone = onDone;
    }

    private void deliver(ResponseFrame result) {
        callback.accept(result);
    }

    @Override
    public void complete() {
        handler.post(onDone);
    }

    @Override
    public boolean retry() {
        if (attempts < 2) {
            attempts += 1;
            result = ByteString.EMPTY;
            return true;
        }
        return false;
    }

    @Override
    public ByteString getKey() {
        return request.getBytes();
    }

    @Override
    public boolean handleResponse(ByteString bytes) {
        result = result.concat(bytes);
        ResponseFrame parsed = ResponseFrame.parseResponse(result);
        // A null parse means the collected bytes are not yet a whole frame, so the command keeps
        // waiting.
        if (parsed == null) {
            return false;
        }
        // An IN_PROGRESS reply does not finish the command, so the queue keeps it as current.
        if (parsed.getResponse() == ResponseCode.IN_PROGRESS) {
            /* Start collecting a fresh response. */
            result = ByteString.EMPTY;
            return false;
        }
        handler.post(() -> deliver(parsed));
        return true;
    }
}
