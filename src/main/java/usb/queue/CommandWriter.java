/*
 * Writes one command's bytes, returning false when they could not be written.
 */
package usb.queue;

import app.cache.notify.ByteString;

public interface CommandWriter {
    boolean write(ByteString value);
}
