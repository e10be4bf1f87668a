/*
 * Process-wide singleton for reaching USB connections. init(Context) must run before getDevice or
 * getRegistry, which throw UninitializedException until then. init resolves the application
 * context and the USB system service, then creates the provider at most once under a lock, so
 * later init calls leave it unchanged.
 */
package d.a.a.a.e.usb;

import android.content.Context;
import android.hardware.usb.UsbManager;

import app.chain.UninitializedException;

public class ConnectionManager {
    private static final ConnectionManager INSTANCE = new ConnectionManager();
    private volatile ConnectionProvider connection;

    private ConnectionManager() {
    }

    private ConnectionProvider getConnection() {
        // Reads the volatile field once so the null check and the returned value are the same
        // reference.
        ConnectionProvider value = connection;
        if (value == null) {
            throw new UninitializedException("UsbCliqPdConnectionMana");
        }
        return value;
    }

    public static ConnectionManager getInstance() {
        return INSTANCE;
    }

    public UsbPdConnection getDevice(String serialNumber) {
        return getConnection().getDevice(serialNumber);
    }

    public ConnectionRegistry getRegistry() {
        return getConnection().getRegistry();
    }

    public void init(Context context) {
        Context appContext = context.getApplicationContext();
        UsbManager manager = (UsbManager) appContext.getSystemService(Context.USB_SERVICE);
        if (manager == null) {
            throw new UnsupportedOperationException("Invalid context. App does not support USB OTG.");
        }
        synchronized (this) {
            if (connection == null) {
                connection = new ConnectionProvider(appContext, manager);
            }
        }
    }
}
