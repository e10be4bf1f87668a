/*
 * Owns one BluetoothGatt connection to a single device and routes handle-based operations onto it.
 * connect must run first: until it succeeds, gatt is null, so discovery, MTU requests and
 * disconnect return false. Reads, writes, service checks and notification enabling also return
 * false, through the handles' own null checks. Enabling notifications takes two steps: the local
 * flag first, then a write of the enable value to a descriptor, polling until that descriptor
 * appears. close releases the connection and clears the field, and a later connect opens a fresh
 * one.
 */
package ble.cliq.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattDescriptor;
import android.content.Context;
import android.os.Build;

import app.cache.notify.ByteString;
import app.platform.log.Logger;

public class GattHandler {
    private BluetoothGatt gatt;
    private final BluetoothDevice device;

    private final Logger logger = new Logger(this, "BleCliqGattHandler");


    public GattHandler(BluetoothDevice device) {
        this.device = device;
    }

    private BluetoothGatt createGatt(Context context, BluetoothGattCallback callback) {
        // From API level M, connectGatt accepts a transport, so LE is forced; older versions use
        // the overload without one. autoConnect is false in both branches.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return device.connectGatt(context, false, callback, BluetoothDevice.TRANSPORT_LE);
        }
        else {
            return device.connectGatt(context, false, callback);
        }
    }

    private static void sleep(long timeMs) {
        try {
            Thread.sleep(timeMs);
        }
        catch (InterruptedException e) {
            Logger.error("BleCliqGattHandler", "Sleep was interrupted", e);
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // can still see it; the sleep just ends early.
            Thread.currentThread().interrupt();
        }
    }

    private boolean setNotificationLocally(CharacteristicHandle cHandle) {
        return cHandle.setNotification(gatt, true);
    }


    private boolean enableNotificationRemotely(CharacteristicHandle cHandle) {
        DescriptorHandle dHandle = cHandle.createDescriptorHandle(GattHandles.CLIENT_CONFIG_UUID);

        // The descriptor may not be available yet; retry a few times before giving up.
        int countdown = 10;
        // Blocks the calling thread. With the count starting at 10, it checks 11 times with 10
        // sleeps of 200 ms between them, so it gives up after about 2000 ms of waiting.
        while (!dHandle.exists(gatt)) {
            if (countdown == 0) {
                logger.warn("Notify descriptor was null!");
                return false;
            }
            --countdown;
            logger.warn("Notify descriptor was null! Retrying...");
            sleep(200);
        }

        // Returns as soon as the write is queued; the result of the remote write arrives later
        // through the BluetoothGattCallback passed to connect.
        return dHandle.writeValue(gatt, new ByteString(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE));
    }


    public void close() {
        logger.debug("closeGatt()");
        if (gatt != null) {
            // Nulling the field after close makes repeated close calls no-ops, and makes every
            // other method behave as if there were no connection.
            gatt.close();
            gatt = null;
        }
    }


    public boolean connect(Context context, BluetoothGattCallback callback) {
        // Closes any previous connection so its resources are released before the field is
        // overwritten.
        if (gatt != null) {
            gatt.close();
        }

        gatt = createGatt(context, callback);

        return (gatt != null);
    }

    public boolean disconnect() {
        if (gatt == null) {
            return false;
        }

        // Only requests disconnection; the gatt object is kept, so a later close or connect still
        // releases it.
        gatt.disconnect();

        return true;
    }

    public boolean discoverServices() {
        if (gatt == null) {
            return false;
        }

        return gatt.discoverServices();
    }


    public boolean enableNotification(CharacteristicHandle cHandle) {
        // The descriptor write is attempted only if local enabling succeeded; either failure is
        // logged and yields false.
        if (setNotificationLocally(cHandle)) {
            if (enableNotificationRemotely(cHandle)) {
                logger.debug("Notification was enabled.");
                return true;
            }
            else {
                logger.warn("Couldn't set notification remotely");
            }
        }
        else {
            logger.warn("Couldn't set notification locally");
        }
        return false;
    }


    public boolean hasService(ServiceHandle serviceHandle) {
        return serviceHandle.exists(gatt);
    }


    public boolean readCharacteristic(CharacteristicHandle cHandle) {
        return cHandle.readValue(gatt);
    }


    public boolean requestMtu(int mtu) {
        if (gatt == null) {
            return false;
        }
        // Returns whether the request was issued; the negotiated value arrives later through the
        // callback.
        return gatt.requestMtu(mtu);
    }


    public boolean writeCharacteristic(CharacteristicHandle cHandle, ByteString value) {
        return cHandle.writeValue(gatt, value);
    }
}
