/*
 * Handles the broadcast carrying the result of a USB permission request. For the
 * "UsbPdService.PERMISSION" action, a granted result posts a UsbPermissionObtained event with the
 * device taken from the intent. A refusal is only logged, and any other action is ignored.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.usb.pd;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.UsbPermissionObtained;

class UsbPermissionEventReceiver extends BroadcastReceiver {

    private static final String TAG = "UsbPermissionEventReceiver";

    private final Logger logger = new Logger(this, TAG);

    @Override
    public void onReceive(Context context, Intent intent) {

        logger.debug(String.format("onReceive(context=[%s], intent=[%s])", context, intent));

        final String action = intent.getAction();
        if ("UsbPdService.PERMISSION".equals(action)) {
            // A missing permission extra reads as false, so it is handled the same as an explicit
            // refusal.
            final boolean permission = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
            if (permission) {
                logger.debug("Granted USB permissions");
                UsbDevice usbDevice = intent.<UsbDevice>getParcelableExtra(UsbManager.EXTRA_DEVICE);
                EventBusProvider.post(new UsbPermissionObtained(usbDevice));

            } else {
                logger.debug("Rejected USB permissions");
            }
        }
    }
}
