/*
 * Marker type for connection data, which must be Serializable.
 */
package usb.state;

import java.io.Serializable;

public interface ConnectionData extends Serializable {
}
