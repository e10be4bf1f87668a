/*
 * Queue request that writes a CommandFrame and expects a ResponseFrame; it matches
 * CharacteristicRequest except for the frame types and parser.
 */
package ble.queue;

import android.os.Handler;

import app.cache.notify.ByteString;
import app.function.Consumer;
import app.chain.ble.CommandFrame;
import app.chain.ble.ResponseFrame;

class DescriptorRequest implements Request {
    private final Handler handler;
    private final CommandFrame characteristic;
    private final Runnable onFailure;
    private final Consumer<ResponseFrame> callback;

    private int retryCount = 0;

    DescriptorRequest(Handler handler, CommandFrame characteristic, Consumer<ResponseFrame> callback, Runnable onFailure) {
        this.handler = handler;
        this.characteristic = characteristic;
        this.callback = callback;
        this.onFailure = onFailure;
    }

    @Override
    public boolean shouldRetry() {
        // Same budget as CharacteristicRequest: five retries, so six writes in total before
        // CommunicationQueue calls notifyFailure.
        if (retryCount < 5) {
            retryCount++;
            return true;
        }
        return false;
    }

    @Override
    public boolean expectsResponse() {
        return true;
    }

    @Override
    public void notifyFailure() {
        handler.post(onFailure);
    }

    private void deliver(ResponseFrame response) {
        callback.accept(response);
    }

    @Override
    public boolean handleResponse(ByteString frame) {
        // A null parse returns false and keeps the queue waiting for a readable response. On
        // success the callback runs later on the handler thread, after the queue has already moved
        // on.
        ResponseFrame response = ResponseFrame.parseResponse(frame);
        if (null == response) return false;
        handler.post(() -> deliver(response));
        return true;
    }

    @Override
    public ByteString getFrame() {
        return characteristic.getBytes();
    }
}
