/*
 * Turns Android USB attach and detach broadcasts into event-bus messages, but only for devices
 * whose vendor id equals the pd_v2_vendor_id integer resource; other devices and other actions are
 * ignored. An attach posts UsbDeviceAttached with the serial number read by UsbPd. A detach posts
 * UsbDeviceDetached, or UnknownUsbDeviceDetached when no serial number can be read.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.usb.pd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.R;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd.UnknownUsbDeviceDetached;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd.UsbDeviceAttached;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd.UsbDeviceDetached;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.UsbPd;

public class UsbHardwareEventReceiver extends BroadcastReceiver {

    private static final String TAG = "UsbHardwareEventReceiver";

    private final Logger logger = new Logger(this, TAG);

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.debug(String.format("onReceive(context=[%s], intent=[%s])", context, intent));

        final String action = intent.getAction();
        // Both events carry the device's serial number.
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
            final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // The vendor id is read from resources on each broadcast and compared as an int.
            if (device.getVendorId() == context.getResources().getInteger(R.integer.pd_v2_vendor_id)) {
                EventBusProvider.post(new UsbDeviceAttached(UsbPd.getSerialNumber(device)));
            }
        } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
            final UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            if (device.getVendorId() == context.getResources().getInteger(R.integer.pd_v2_vendor_id)) {
                final String serialNumber = UsbPd.getSerialNumber(device);
                // With no serial number there is nothing to key the detach event on, so a warning
                // is logged and an UnknownUsbDeviceDetached without an id is posted.
                if (serialNumber == null) {
                    logger.warning("Could not identify detached USB PD.");
                    EventBusProvider.post(new UnknownUsbDeviceDetached());
                } else {
                    EventBusProvider.post(new UsbDeviceDetached(serialNumber));
                }
            }
        }
    }
}
