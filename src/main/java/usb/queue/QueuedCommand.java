package usb.queue;

import app.cache.notify.ByteString;

/**
 * A command held by CommandQueue. getKey gives the bytes written on every attempt.
 */
interface QueuedCommand {
    void complete();

    /* Returns true if the command should be retried, otherwise false. */
    boolean retry();

    ByteString getKey();

    /* Returns true if the command has finished, otherwise false. */
    boolean handleResponse(ByteString response);
}
