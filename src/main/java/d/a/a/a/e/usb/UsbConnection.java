/*
 * Connection for one USB device. It combines a DeviceIdentity for the serial, name and attached
 * flag, a UsbPdCoordinator that holds the state, device info and command channel, and a registry
 * of listeners. The coordinator reports back through the ConnectionListener methods, and identity
 * changes arrive through notifyChanged. Both reach listeners as onChanged, and errors reach them
 * as onConnectionError. Most public methods delegate to the coordinator or the identity.
 */
package d.a.a.a.e.usb;

import android.os.Handler;

import app.cache.notify.BackgroundListenerRegistry;
import app.chain.ble.CommandFactory;
import d.a.a.a.c.tracking.EventTracker;
import usb.queue.CommandQueue;
import usb.state.ConnectionState;

class UsbConnection extends UsbPdConnection implements d.a.a.a.e.usb.ConnectionListener {
    private final Handler handler;
    private final DeviceIdentity identity;
    private final UsbPdCoordinator controller;
    private final BackgroundListenerRegistry<UsbPdConnection.ConnectionListener> listeners = new BackgroundListenerRegistry<>();

    UsbConnection(Handler handler, String serialNumber, WrappedUsbDevice device) {
        this.handler = handler;
        // Passing this::notifyChanged means name or attachment changes reach listeners.
        this.identity = new DeviceIdentity(serialNumber, device.getDeviceName(), this::notifyChanged);
        this.controller = new UsbPdCoordinator(handler, device, this);
    }

    private void dispatchChanged(UsbPdConnection.ConnectionListener listener) {
        listener.onChanged(this);
    }

    private void dispatchError(UsbPdConnectionError error, UsbPdConnection.ConnectionListener listener) {
        listener.onConnectionError(this, error);
    }

    /**
     * State changes use the same onChanged callback as other changes; the old and new values are
     * not passed on.
     */
    private void dispatchStateChanged(UsbPdConnection.ConnectionListener listener) {
        listener.onChanged(this);
    }

    @Override
    public UsbCliqPd getFallbackConfig() {
        UsbCliqPd info = getConfig();
        if (info == null) {
            throw new IllegalStateException("The device was not identified.");
        }
        return info;
    }

    void forceDisconnect() {
        controller.disconnect();
        identity.detach();
    }

    public String getUsbName() {
        return identity.getDeviceName();
    }

    @Override
    public void notifyChanged() {
        listeners.dispatch(this::dispatchChanged);
    }

    @Override
    public boolean isConnected() {
        return controller.hasPdInfoSafe();
    }

    @Override
    public boolean connect() {
        EventTracker.checkInitialized();
        return controller.connect();
    }

    /**
     * Also counts as success when the coordinator declined but the state is already DISCONNECTED.
     */
    @Override
    public boolean disconnect() {
        return controller.disconnect() || (controller.getStateSafe() == ConnectionState.DISCONNECTED);
    }

    @Override
    public void onStateChanged(ConnectionState oldValue, ConnectionState newValue) {
        listeners.dispatch(this::dispatchStateChanged);
    }

    @Override
    protected CommandFactory getHelper() {
        return controller.getCallbacks();
    }

    @Override
    protected CommandQueue getEventSender() {
        return controller.getCommandSender();
    }

    @Override
    protected Handler getHandler() {
        return handler;
    }

    @Override
    public String getSerialNumber() {
        return identity.getSerialNumber();
    }

    @Override
    public boolean isAttached() {
        return identity.isAttached();
    }

    @Override
    public void addListener(UsbPdConnection.ConnectionListener listener) {
        listeners.addQueued(listener);
    }

    /**
     * Uses the registry's immediate add, while the public addListener uses the queued one.
     */
    @Override
    protected void notifyListenerAdded(UsbPdConnection.ConnectionListener listener) {
        listeners.addImmediate(listener);
    }

    @Override
    public UsbCliqPd getConfig() {
        return controller.getPdInfoSafe();
    }

    @Override
    public ConnectionState getState() {
        return controller.getStateSafe();
    }

    @Override
    protected void onPdChanged(UsbCliqPd data) {
        controller.onIdentified(data);
    }

    @Override
    protected void clearState() {
        controller.scheduleIdentify();
    }

    /**
     * Returns tryBeginCommand(); ConnectionOperation.start() goes ahead only when this is true.
     */
    @Override
    protected boolean isBusy() {
        return controller.tryBeginCommand();
    }

    /**
     * Before notifying, replaces stored device info with a copy keeping serial and firmware
     * version but no key, so OperationContext.getConfig() then returns null. Without stored info
     * only the dispatch happens.
     */
    @Override
    public void onError(UsbPdConnectionError error) {
        UsbCliqPd info = getConfig();
        if (info != null) {
            onPdChanged(new UsbCliqPd(info.getSerialNumber(), info.getFirmwareVersion(), null));
        }
        listeners.dispatch(x -> dispatchError(error, x));
    }

    @Override
    public void removeListener(UsbPdConnection.ConnectionListener listener) {
        listeners.removeQueued(listener);
    }

    @Override
    protected void notifyListenerRemoved(UsbPdConnection.ConnectionListener listener) {
        listeners.removeImmediate(listener);
    }

    @Override
    public String toString() {
        return "UsbCliqPdConnection{" +
                "serialNumber='" + getSerialNumber() + '\'' +
                ", usbName='" + getUsbName() + '\'' +
                ", attached='" + isAttached() + '\'' +
                ", connectionState=" + getState() +
                ", device=" + getConfig() +
                '}';
    }

    /**
     * Hands the device to the coordinator first; the name update fires onChanged only if the name
     * differs or the device was detached.
     */
    void updateDevice(WrappedUsbDevice device) {
        controller.setUsbDevice(device);
        identity.setDeviceName(device.getDeviceName());
    }

    /**
     * Reports PERMISSION_DENIED through onError when the coordinator says the device is not
     * attached.
     */
    void checkPermission() {
        if (!controller.isDeviceAttached()) {
            onError(new UsbPdConnectionError(UsbPdConnectionError.ErrorType.PERMISSION_DENIED));
        }
    }
}
