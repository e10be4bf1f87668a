package app.ble.cliq.peripheral;

import java.io.Serializable;

/**
 * A set of data describing one peripheral device.
 */
public interface DeviceData extends Serializable {
}
