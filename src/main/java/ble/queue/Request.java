/*
 * Contract CommunicationQueue uses to write a frame, retry it and accept its response.
 */
package ble.queue;

import app.cache.notify.ByteString;

interface Request {
    boolean shouldRetry();

    boolean expectsResponse();

    void notifyFailure();

    boolean handleResponse(ByteString frame);

    ByteString getFrame();
}
