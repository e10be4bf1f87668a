/*
 * Platform broadcast receiver that maps Bluetooth adapter state changes onto two abstract hooks,
 * onBluetoothOn and onBluetoothOff. register subscribes through the application context and
 * records how to undo it, so unregisterSafely removes that same registration; before register it
 * does nothing.
 */
package app.ble.scan;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import app.platform.log.Logger;

public abstract class BleStateReceiver extends BroadcastReceiver {

    private final Logger logger =
            new Logger(this, "BleStateReceiver");

    private volatile Runnable unregisterAction;


    protected BleStateReceiver() {
        unregisterAction = () -> { /*NOP*/ };
    }


    private static IntentFilter createStateFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        return filter;
    }


    protected abstract void onBluetoothOn();


    protected abstract void onBluetoothOff();


    public void register(Context context) {
        Context applicationContext = context.getApplicationContext();
        // Captures the application context used for registering, so unregistering happens on that
        // same context.
        unregisterAction = () -> unregister(applicationContext);
        applicationContext.registerReceiver(this, createStateFilter());
    }


    private void unregister(Context context) {
        context.unregisterReceiver(this);
    }


    public void unregisterSafely() {
        try {
            unregisterAction.run();
        } catch ( IllegalArgumentException e ) {
            // this could happen, but we don't care, it means the receiver is already unregistered
            logger.infoWithCause("Receiver could not be unregistered. " +
                    "Perhaps it's already unregistered.", e);
        }
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        // Null intents are ignored.
        if ( intent == null ) {
            return;
        }

        final String action = intent.getAction();

        if ( BluetoothAdapter.ACTION_STATE_CHANGED.equals(action) ) {
            final int state = intent.getIntExtra(
                    BluetoothAdapter.EXTRA_STATE,
                    BluetoothAdapter.STATE_OFF);

            switch ( state ) {
                case BluetoothAdapter.STATE_ON:
                    onBluetoothOn();
                    break;
                // Every state but STATE_ON, including the turning-on and turning-off transitions,
                // is treated as off; e.g. STATE_TURNING_ON calls onBluetoothOff.
                default:
                    onBluetoothOff();
                    break;
            }
        }
    }
}
