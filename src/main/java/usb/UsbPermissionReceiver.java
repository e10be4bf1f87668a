/*
 * Handles the reply to a USB permission request. createPendingIntent builds a broadcast
 * PendingIntent for a private action, and a receiver registered for that action passes the device
 * extra to the listener.
 */
package usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import app.platform.log.Logger;

import java.util.Objects;

public class UsbPermissionReceiver extends BroadcastReceiver {
    private static final String ACTION_USB_PERMISSION = "UsbPermissionBroadcastR.ACTION_USB_PERMISSION";
    private final Logger log = new Logger(this, "UsbPermissionBroadcastR");
    private final PermissionListener listener;

    static private IntentFilter createFilter() {
        return new IntentFilter(ACTION_USB_PERMISSION);
    }

    private static void doNothing() {
    }

    static public PendingIntent createPendingIntent(Context context) {
        Context appContext = context.getApplicationContext();
        Intent intent = new Intent(ACTION_USB_PERMISSION);
        // Setting the package limits delivery of the broadcast to receivers in this app.
        intent.setPackage(appContext.getPackageName());
        // Request code 0 with an equal intent means repeated calls resolve to the same pending
        // broadcast.
        return PendingIntent.getBroadcast(appContext, 0, intent, 0);
    }

    public UsbPermissionReceiver(PermissionListener listener) {
        Runnable noop = () -> doNothing();
        this.listener = listener;
    }

    public void register(Context context) {
        context.getApplicationContext().registerReceiver(this, createFilter());
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        log.debug(String.format("onReceive(context=[%s], intent=[%s])", context, intent));
        if (ACTION_USB_PERMISSION.equals(intent.getAction())) {
            // Throws if the extra is missing; only the device is forwarded, and the intent's other
            // extras are not read here.
            UsbDevice device = Objects.requireNonNull((UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE));
            listener.onPermissionResult(device);
        }
    }

    public interface PermissionListener {
        void onPermissionResult(UsbDevice device);
    }
}
