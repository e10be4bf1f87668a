/*
 * Classifies a notification frame by its first byte; CommunicationQueue.onNotification uses the
 * result to choose a sync or async read.
 */
package ble.queue;

import app.cache.notify.ByteString;
import app.cache.notify.ByteUtils;

enum NotificationType {
    PD_SYNC_RESPONSE_AVAILABLE(0),
    KEY_SYNC_RESPONSE_AVAILABLE(1),
    KEY_ASYNC_COMMAND_AVAILABLE(2),
    KEY_ASYNC_RESPONSE_AVAILABLE(3),
    UNKNOWN(-1),
    ;
    private final int code;

    NotificationType(int notificationType) {
        this.code = notificationType;
    }

    /**
     * Returns the type whose code is the first byte of the frame, or UNKNOWN.
     */
    static NotificationType fromFrame(ByteString frame) {
        if (frame.size() > 0) {
            // The byte is read unsigned (0 to 255), so UNKNOWN's -1 never matches. For example,
            // 0x03 gives KEY_ASYNC_RESPONSE_AVAILABLE, while an empty frame or a first byte of 4
            // or more gives UNKNOWN.
            int firstByte = ByteUtils.toUnsignedInt(frame.getByte(0));
            for (NotificationType notificationType : NotificationType.values()) {
                if (notificationType.code == firstByte) {
                    return notificationType;
                }
            }
        }
        return UNKNOWN;
    }
}
