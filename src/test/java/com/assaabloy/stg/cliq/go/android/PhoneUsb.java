package com.assaabloy.stg.cliq.go.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.HashMap;
import java.util.Map;

import standin.device.UsbPdStandIn;

/**
 * The phone's USB host port (a shadow of UsbManager, named in a test's or the start's @Config): a
 * stand-in USB PD plugged in here is the device the app opens, with the transfers the stand-in
 * carries.
 */
@Implements(UsbManager.class)
public class PhoneUsb extends ShadowUsbManager {

    private static final Map<String, UsbPdStandIn> PLUGGED = new HashMap<>();

    /** The user plugs the PD in and allows the app to use it; the system announces the attach. */
    public static void plugIn(UsbPdStandIn pd) {
        final Application application = RuntimeEnvironment.getApplication();
        PLUGGED.put(pd.device().getDeviceName(), pd);
        shadowOf((UsbManager) application.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(pd.device(), true);
        application.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED)
                .putExtra(UsbManager.EXTRA_DEVICE, pd.device()));
        ShadowLooper.idleMainLooper();
    }

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        final UsbPdStandIn pd = PLUGGED.get(device.getDeviceName());
        return pd != null ? pd.open() : super.openDevice(device);
    }
}
