/*
 * Abstract contract for one USB PD connection. Callers connect, disconnect and register
 * ConnectionListeners, and subclasses supply the command factory, command queue and Handler they
 * run on. The protected hooks report listener registration, PD changes, busy state and state
 * clearing.
 */
package d.a.a.a.e.usb;

import android.os.Handler;

import usb.queue.CommandQueue;
import usb.state.ConnectionInfo;
import app.chain.ble.CommandFactory;

public abstract class UsbPdConnection implements ConnectionInfo<UsbCliqPd> {

    public abstract boolean connect();
    public abstract boolean disconnect();

    protected abstract CommandFactory getHelper();
    protected abstract CommandQueue getEventSender();
    protected abstract Handler getHandler();

    public abstract void addListener(ConnectionListener listener);
    protected abstract void notifyListenerAdded(ConnectionListener listener);

    protected abstract void onPdChanged(UsbCliqPd pd);
    protected abstract void clearState();
    protected abstract boolean isBusy();

    public abstract void removeListener(ConnectionListener listener);
    protected abstract void notifyListenerRemoved(ConnectionListener listener);

    /**
     * Both callbacks default to doing nothing, so an implementer overrides only what it needs;
     * UsbPdManager overrides only onChanged.
     */
    public interface ConnectionListener {
        default void onChanged(UsbPdConnection connection) {}
        default void onConnectionError(UsbPdConnection connection, UsbPdConnectionError error) {}
    }

}
