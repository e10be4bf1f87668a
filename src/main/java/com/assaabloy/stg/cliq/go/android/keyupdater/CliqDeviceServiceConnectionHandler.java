/*
 * Starts, stops and binds to CliqDeviceService, and hands the bound service instance to callers.
 * The static startService and stopService send plain start and stop intents. Each instance tracks
 * one binding: bindService registers the inner connection, whose callbacks set or clear the
 * service reference, and unbindService releases the binding. The service is available only between
 * onServiceConnected and a disconnect or unbind, so callers check isBound before getService, which
 * otherwise throws.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import org.apache.commons.lang3.Validate;

public class CliqDeviceServiceConnectionHandler {

    /**
     * One connection object is used for both bind and unbind, because unbindService must receive
     * the same instance that was passed to bindService.
     */
    private final CliqDeviceServiceConnection connection = new CliqDeviceServiceConnection();

    /**
     * Set and cleared by the connection callbacks and cleared again on unbind; null means no
     * connected service.
     */
    private CliqDeviceService service;

    /**
     * True from bindService until unbindService, whether or not onServiceConnected has arrived
     * yet.
     */
    private boolean bindingRegistered;

    public static void startService(Context context) {
        Intent cliqDeviceServiceIntent = new Intent(context, CliqDeviceService.class);
        context.startService(cliqDeviceServiceIntent);
    }

    public static void stopService(Context context) {
        Intent cliqDeviceServiceIntent = new Intent(context, CliqDeviceService.class);
        context.stopService(cliqDeviceServiceIntent);
    }

    public void bindService(Context context) {
        Intent cliqDeviceServiceIntent = new Intent(context, CliqDeviceService.class);
        // BIND_AUTO_CREATE creates the service if it is not running; the service field stays null
        // until the connection callback fires.
        context.bindService(cliqDeviceServiceIntent, connection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        bindingRegistered = true;
    }

    public void unbindService(Context context) {
        Validate.notNull(context);

        // Unbinding is skipped only when no binding has been registered, so a binding made
        // before onServiceConnected or after onServiceDisconnected is still released.
        if (bindingRegistered) {
            context.unbindService(connection);
            bindingRegistered = false;
            // Cleared here so isBound turns false right away after an explicit unbind.
            this.service = null;
        }
    }

    public boolean isBound() {
        return this.service != null;
    }

    public CliqDeviceService getService() {
        // Throws IllegalStateException before the connection callback and after a disconnect or
        // unbind.
        if (this.service == null) {
            throw new IllegalStateException("Service is not bound.");
        }

        return this.service;
    }

    private class CliqDeviceServiceConnection implements ServiceConnection {

        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cast expects the binder that CliqDeviceService returns; any other binder type
            // throws ClassCastException.
            CliqDeviceService.CliqDeviceServiceBinder serviceBinder = (CliqDeviceService.CliqDeviceServiceBinder) binder;
            CliqDeviceServiceConnectionHandler.this.service = serviceBinder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Leaves bindingRegistered true, so a later unbindService still releases the binding.
            CliqDeviceServiceConnectionHandler.this.service = null;
        }
    }
}
