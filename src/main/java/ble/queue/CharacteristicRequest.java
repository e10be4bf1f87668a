/*
 * Queue request that sends a BleCommand's bytes and expects a BleResponse back. Both the parsed
 * response and any final failure are posted to the handler rather than run inline.
 */
package ble.queue;

import android.os.Handler;

import app.cache.notify.ByteString;
import app.function.Consumer;
import app.chain.ble.BleCommand;
import app.chain.ble.BleResponse;

class CharacteristicRequest implements Request {
    private final Handler handler;
    private final BleCommand service;
    private final Runnable onFailure;
    private final Consumer<BleResponse> callback;

    private int retryCount = 0;

    CharacteristicRequest(Handler handler, BleCommand service, Consumer<BleResponse> callback, Runnable onFailure) {
        this.handler = handler;
        this.service = service;
        this.callback = callback;
        this.onFailure = onFailure;
    }

    @Override
    public boolean shouldRetry() {
        // Allows five retries: calls one to five return true and the sixth returns false, so
        // CommunicationQueue writes the frame at most six times before calling notifyFailure.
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

    private void deliver(BleResponse response) {
        callback.accept(response);
    }

    @Override
    public boolean handleResponse(ByteString frame) {
        BleResponse response = BleResponse.tryParse(frame);
        // An unparsable frame returns false, which leaves the queue reading with its timeout still
        // running.
        if (null == response) return false;
        handler.post(() -> deliver(response));
        return true;
    }

    @Override
    public ByteString getFrame() {
        return service.getBytes();
    }
}
