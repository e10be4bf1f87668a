package app.ble.schedule;

import app.chain.ble.BleCommand;
import app.chain.ble.BleResponse;
import app.chain.ble.CommandFrame;
import app.chain.ble.ResponseFrame;
import app.function.Consumer;

/**
 * Queues frames for a peripheral, sent one at a time. The callback gets the parsed reply; the
 * failure callback runs once the retries are used up.
 */
public interface Scheduler {
    void enqueueDescriptorRequest(CommandFrame characteristic, Consumer<ResponseFrame> callback, Runnable failureCallback);

    void enqueueCharacteristicRequest(BleCommand service, Consumer<BleResponse> callback, Runnable failureCallback);
}
