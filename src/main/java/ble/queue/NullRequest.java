/*
 * Placeholder current request for CommunicationQueue before any real request starts: it never
 * retries, awaits no response, ignores failure and accepts any frame as its response.
 */
package ble.queue;

import app.cache.notify.ByteString;
import app.chain.ble.BleCommand;
import app.chain.ble.NotificationFactory;

class NullRequest implements Request {
    private static final BleCommand emptyFrame = new NotificationFactory().emptyCommand();

    @Override
    public boolean shouldRetry() {
        return false;
    }

    @Override
    public boolean expectsResponse() {
        return false;
    }

    @Override
    public void notifyFailure() {
        // No op
    }

    @Override
    public boolean handleResponse(ByteString frame) {
        // Returning true lets a stray sync read finish and frees the queue.
        return true;
    }

    @Override
    public ByteString getFrame() {
        return emptyFrame.getBytes();
    }
}
