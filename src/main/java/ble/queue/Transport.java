package ble.queue;

import app.cache.notify.ByteString;

/**
 * Both calls only issue the I/O. The queue handles a false return as an immediate timeout.
 */
public interface Transport {
    /**
     * Requests a remote characteristic I/O to read the GATT characteristic.
     *
     * @return true, if the request was issued successfully; false otherwise.
     */
    boolean requestRead();

    /**
     * Requests a remote characteristic I/O to write the given frame.
     *
     * @param frame
     *         the frame to write.
     *
     * @return true, if the request was issued successfully; false otherwise.
     */
    boolean write(ByteString frame);
}
