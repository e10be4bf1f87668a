/*
 * Builds a UsbPdManager on the shared background handler and starts it during construction. Device
 * lookups go straight to that manager, and each getRegistry() call makes a new ConnectionSet
 * subscribed to it.
 */
package d.a.a.a.e.usb;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.os.Handler;

import app.cache.notify.BackgroundThreadHandler;

class ConnectionProvider {
    private final UsbPdManager delegate;

    ConnectionProvider(Context context, UsbManager manager) {
        Handler handler = BackgroundThreadHandler.getOrCreateInstance();
        delegate = new UsbPdManager(handler, manager);
        delegate.start(context);
    }

    UsbPdConnection getDevice(String serial) {
        return delegate.getDevice(serial);
    }

    ConnectionRegistry getRegistry() {
        return ConnectionSet.create(delegate);
    }
}
