package app.ble.schedule;

import app.chain.ble.BleCommand;
import app.chain.ble.BleResponse;
import app.chain.ble.CommandFrame;
import app.function.Consumer;
import app.chain.ble.ResponseFrame;

/**
 * Sends frames to a peripheral one at a time. Exactly one of the two callbacks runs per request.
 */
public interface Scheduler {
    void enqueueDescriptorRequest(CommandFrame characteristic, Consumer<ResponseFrame> callback, Runnable failureCallback);

    void enqueueCharacteristicRequest(BleCommand service, Consumer<BleResponse> callback, Runnable failureCallback);
}
