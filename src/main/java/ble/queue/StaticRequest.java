/*
 * Request whose frame is fixed at construction from three constant bytes and an action code; it
 * awaits no response, never retries and reports no failure.
 */
package ble.queue;

import app.cache.notify.ByteString;
import app.chain.ble.ActionType;
import app.chain.ble.BleResponse;

class StaticRequest implements Request {
    private final BleResponse response;

    StaticRequest(ActionType actionType) {
        // The frame is parsed once here, and getFrame returns the bytes of that parsed response.
        this.response = BleResponse.tryParse(new ByteString((byte) 4, (byte) 4, (byte) 17, actionType.getCode()));
    }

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
        return true;
    }

    @Override
    public ByteString getFrame() {
        return response.getBytes();
    }
}
