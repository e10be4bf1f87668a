/*
 * A serializable value telling why a USB PD connection failed. Two errors are equal exactly when
 * their ErrorType matches, so listeners can compare them without regard to identity.
 */
package d.a.a.a.e.usb;

import java.io.Serializable;
import java.util.Objects;

public class UsbPdConnectionError implements Serializable {

    /**
     * In UsbPdCoordinator, NO_PERMISSION comes from initialize without permission, OPEN_FAILED
     * from a failed open, UNKNOWN from an unreadable firmware version, USB_TIMEOUT from
     * identification timeouts, and BROKEN_KEY from a reply that parses but has no identity.
     */
    public enum ErrorType {
        NO_PERMISSION,
        OPEN_FAILED,
        PERMISSION_DENIED,
        UNKNOWN,
        USB_TIMEOUT,
        BROKEN_KEY
    }

    private final ErrorType type;

    public UsbPdConnectionError(ErrorType type) {
        this.type = type;
    }

    public ErrorType getType() {
        return type;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        UsbPdConnectionError that = (UsbPdConnectionError) o;
        return type == that.type;
    }

    @Override public int hashCode() {
        return Objects.hash(type);
    }

    @Override public String toString() {
        return "UsbCliqPdConnectionError{" +
            "type=" + type +
            '}';
    }
}
