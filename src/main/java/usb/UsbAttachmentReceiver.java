/*
 * Broadcast receiver for USB attach and detach events. register() subscribes it for both actions
 * on the application context, and onReceive() takes the UsbDevice extra and passes it to
 * onAttached or onDetached.
 */
package usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.platform.log.Logger;

import java.util.Objects;

public class UsbAttachmentReceiver extends BroadcastReceiver {
    private final AttachmentListener listener;

    static private IntentFilter createFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        return filter;
    }

    private static void doNothing() {
    }

    public UsbAttachmentReceiver(AttachmentListener listener) {
        new Logger(this, "UsbAttachmentBroadcastR");
        Runnable noop = () -> doNothing();
        this.listener = listener;
    }

    public void register(Context context) {
        // Registering on the application context keeps the registration independent of the passed
        // Context's lifetime.
        context.getApplicationContext().registerReceiver(this, createFilter());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Any other action is ignored.
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            // requireNonNull throws NullPointerException when the device extra is missing, so the
            // listener never gets null.
            UsbDevice device = Objects.requireNonNull((UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
            listener.onAttached(device);
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            UsbDevice device = Objects.requireNonNull((UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
            listener.onDetached(device);
        }
    }

    public interface AttachmentListener {
        void onDetached(UsbDevice device);

        void onAttached(UsbDevice device);
    }
}
