/*
 * Callbacks a connection gets for changes, errors and state transitions.
 */
package d.a.a.a.e.usb;

import usb.state.ConnectionState;

interface ConnectionListener {

    void notifyChanged();

    void onError(UsbPdConnectionError error);

    void onStateChanged(ConnectionState oldValue, ConnectionState newValue);
}
