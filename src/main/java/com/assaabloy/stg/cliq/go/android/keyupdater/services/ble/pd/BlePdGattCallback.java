/*
 * Drives the GATT setup of a BLE key and turns GATT callbacks into event-bus messages. The chain
 * runs in order: connect, discover services, request the MTU on Lollipop and later, enable the
 * notify characteristic, then write its config descriptor. A successful descriptor write posts
 * GattBlePdReady. After that, a change on the notify characteristic triggers a read of the
 * response characteristic, and its value is posted as GattBlePdReadResponse. Failed writes, GATT
 * errors and disconnections are reported as events, not handled here. The only state kept is the
 * notification pause length.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.pd;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Build;

import com.assaabloy.stg.cliq.android.common.util.EventBusProvider;
import com.assaabloy.stg.cliq.android.common.util.log.Logger;
import com.assaabloy.stg.cliq.go.android.keyupdater.error.BleError;
import com.assaabloy.stg.cliq.go.android.keyupdater.error.BleErrorCode;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.RequestStartScanningIfNotBusy;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.pd.GattBlePdClosed;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.pd.GattBlePdForceDisconnect;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.pd.GattBlePdReadResponse;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.pd.GattBlePdReadResponseBleFirmwareVersion;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.pd.GattBlePdReady;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.pd.GattBlePdWriteFailed;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.BleUuid;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.ConnectionGattStatus;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.GeneralGattStatus;

import app.cache.notify.MacAddress;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.Validate;

import static com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.BleUuid.MOBILE_PD_BLE_NOTIFY_CHARACTERISTIC;
import static com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.BleUuid.MOBILE_PD_BLE_RESPONSE_CHARACTERISTIC;
import static com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.BleUuid.MOBILE_PD_BLE_SERVICE;
import static com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.BleUuid.NOTIFY_CONFIG_DESCRIPTOR;

class BlePdGattCallback extends BluetoothGattCallback {
    private static final String TAG = "BlePdGattCallback";
    /**
     * Default pause between enabling local notification and writing the descriptor; the int
     * constructor allows a different value.
     */
    private static final int WAIT_FOR_NOTIFICATION_TO_HAVE_EFFECT_IN_MILLIS = 1000;
    /**
     * Requested MTU in bytes; onMtuChanged only logs the granted value and never checks it.
     */
    private static final int MTU_SIZE = 100;
    private final Logger logger = new Logger(this, TAG);
    private final int notificationSleepTime;

    BlePdGattCallback(int notificationSleepTime) {
        this.notificationSleepTime = notificationSleepTime;
    }

    BlePdGattCallback() {
        this(WAIT_FOR_NOTIFICATION_TO_HAVE_EFFECT_IN_MILLIS);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        logger.debug(String.format("onConnectionStateChange(gatt=[%s], status=[%s], newState=[%s])", gatt, ConnectionGattStatus.parseCode(status), newState));
        // A GATT_ERROR status while reaching the connected or disconnected state is not handled
        // locally; a force-disconnect event is posted instead. Other states, such as connecting,
        // are ignored.
        if (isForceDisconnectRequired(ConnectionGattStatus.parseCode(status), newState)) {
            gattForceDisconnect(gatt);
        } else {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                logger.debug("Connection Success");
                discoverServices(gatt);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                logger.debug("Connection Disconnected");
                // Read the address before the connection is closed
                String macAddress = getDeviceMacAddress(gatt);
                // Closing releases the client. The closed event and the request to resume scanning
                // follow, in that order.
                close(gatt);
                EventBusProvider.post(new GattBlePdClosed(macAddress));

                EventBusProvider.post(new RequestStartScanningIfNotBusy());
            }
        }
    }

    private boolean isForceDisconnectRequired(ConnectionGattStatus gattStatus, int state) {
        return (state == BluetoothProfile.STATE_DISCONNECTED || state == BluetoothProfile.STATE_CONNECTED)
                && gattStatus == ConnectionGattStatus.GATT_ERROR;
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        logger.debug(String.format("onServicesDiscovered(gatt=[%s], status=[%s])", gatt, GeneralGattStatus.parseCode(status)));
        if (status == BluetoothGatt.GATT_SUCCESS) {
            logServices(gatt);
            // If the expected service is missing, the log treats the service cache as stale. It is
            // refreshed and discovery repeats, and each new discovery comes back through this
            // method until the service appears.
            if (hasMobilePdService(gatt)) {
                // requestMtu exists only from API 21. Older devices skip straight to enabling
                // notification, while newer ones continue in onMtuChanged.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    gatt.requestMtu(MTU_SIZE);
                } else {
                    enableNotification(gatt);
                }
            } else {
                logger.warning("GATT services cache invalid. Refreshing...");
                refresh(gatt);
                discoverServices(gatt);
            }
        } else {
            logger.warning(String.format("Unexpected status=[%s]. Trying to recuperate by disconnecting from GATT server...", GeneralGattStatus.parseCode(status)));
            gattForceDisconnect(gatt);
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        logger.debug(String.format(Locale.ROOT, "onMtuChanged(gatt=[%s], mtu=[%d], status=[%d])", gatt, mtu, status));
        logger.info(String.format(Locale.ROOT, "MTU changed to %d (status %d). Enabling notification...", mtu, status));
        // Notification is enabled whatever the status, so a refused MTU request does not stop
        // setup.
        enableNotification(gatt);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        logger.debug(String.format("onCharacteristicRead(gatt=[%s], characteristic=[%s], status=[%s])", gatt, characteristic, GeneralGattStatus.parseCode(status)));
        if (status == BluetoothGatt.GATT_SUCCESS) {
            // Only response and firmware-revision reads are posted. Reads of any other
            // characteristic are dropped, and failed reads are only logged.
            if (isCliqResponseCharacteristic(characteristic)) {
                byte[] value = characteristic.getValue();
                EventBusProvider.post(new GattBlePdReadResponse(getDeviceMacAddress(gatt), value));
            } else if (isFirmwareRevCharacteristic(characteristic)) {
                logger.info(String.format("ReadFW: %s", new String(characteristic.getValue())));
                EventBusProvider.post(new GattBlePdReadResponseBleFirmwareVersion(getDeviceMacAddress(gatt), characteristic.getValue()));
            }
        } else {
            logger.error(String.format("onCharacteristicRead() was invoked with an unexpected status: %s", GeneralGattStatus.parseCode(status)));
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        GeneralGattStatus gattStatus = GeneralGattStatus.parseCode(status);
        logger.debug(String.format("onCharacteristicWrite(gatt=[%s], characteristic=[%s], status=[%s])", gatt, characteristic, gattStatus));
        super.onCharacteristicWrite(gatt, characteristic, status);
        // GATT_CMD_STARTED counts as success alongside GATT_SUCCESS. Any other status is mapped to
        // a BleErrorCode and posted together with the raw status.
        if (!characteristicWriteStatusIsOk(status)) {
            logger.warning(String.format("Unexpected status=[%s]. Posting event...", gattStatus));
            BleErrorCode errorCode = BleErrorCode.parseFromGattStatus(gattStatus);
            EventBusProvider.post(new GattBlePdWriteFailed(getDeviceMacAddress(gatt), new BleError(errorCode, gattStatus)));
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        logger.debug(String.format("onCharacteristicChanged(gatt=[%s], characteristic=[%s])", gatt, characteristic));
        // A change on the notify characteristic only signals that data is waiting. The payload is
        // fetched by reading the response characteristic, and onCharacteristicRead then posts it.
        if (characteristic.getUuid().equals(BleUuid.MOBILE_PD_BLE_NOTIFY_CHARACTERISTIC)) {
            BluetoothGattService gattService = gatt.getService(MOBILE_PD_BLE_SERVICE);
            BluetoothGattCharacteristic gattCharacteristicResponse = gattService.getCharacteristic(MOBILE_PD_BLE_RESPONSE_CHARACTERISTIC);
            readCharacteristic(gatt, gattCharacteristicResponse);
        } else if (isCliqResponseCharacteristic(characteristic)) {
            readCharacteristic(gatt, characteristic);
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        logger.debug(String.format("onDescriptorWrite(gatt=[%s], descriptor=[%s], status=[%s])", gatt, descriptor, GeneralGattStatus.parseCode(status)));
        boolean isNotifyMessage = isCliqNotifyCharacteristic(descriptor.getCharacteristic());
        boolean isNotifyDescriptor = descriptor.getUuid().equals(BleUuid.NOTIFY_CONFIG_DESCRIPTOR);
        // Only a successful write of the notification config descriptor on the notify
        // characteristic completes setup; all other descriptor writes are ignored.
        if (isNotifyMessage && isNotifyDescriptor && status == BluetoothGatt.GATT_SUCCESS) {
            EventBusProvider.post(new GattBlePdReady(gatt));
        }
    }

    private void enableNotification(BluetoothGatt gatt) {
        BluetoothGattService gattService = gatt.getService(MOBILE_PD_BLE_SERVICE);
        // Validate.notNull throws NullPointerException when the service is absent; the path from
        // onServicesDiscovered checks for it first.
        Validate.notNull(gattService);
        BluetoothGattCharacteristic gattCharacteristicNotify = gattService.getCharacteristic(MOBILE_PD_BLE_NOTIFY_CHARACTERISTIC);
        if (gattCharacteristicNotify == null) {
            logger.error("Disconnected from GATT server.");
            // A missing notify characteristic triggers a plain disconnect, not the
            // force-disconnect event used elsewhere.
            disconnect(gatt);
        } else {
            if (gatt.setCharacteristicNotification(gattCharacteristicNotify, true)) {
                // Give the notification setting time to take effect before writing the descriptor
                try {
                    // Blocks the callback thread for notificationSleepTime, 1000 ms by default. If
                    // interrupted, the flag is restored and the descriptor is written anyway.
                    sleep(notificationSleepTime);
                } catch (InterruptedException e) {
                    logger.assertion("Sleep was interrupted", e);
                    Thread.currentThread().interrupt();
                }

                BluetoothGattDescriptor gattDescriptor = gattCharacteristicNotify.getDescriptor(NOTIFY_CONFIG_DESCRIPTOR);
                gattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // The write is asynchronous; its outcome arrives in onDescriptorWrite, so the log
                // line below records only the request.
                writeDescriptor(gatt, gattDescriptor);
                logger.debug("Notify was enabled");
            } else {
                logger.error("Notify could not be enabled");
                gattForceDisconnect(gatt);
            }
        }
    }

    /**
     * Kept as a separate package-visible method so a subclass can replace the blocking wait.
     */
    void sleep(int sleepTime) throws InterruptedException {
        Thread.sleep(sleepTime);
    }

    private void refresh(BluetoothGatt gatt) {
        logger.debug(String.format("refresh(gatt=[%s])", gatt));
        try {
            // refresh is looked up by reflection. Any lookup or invocation failure is only logged,
            // and the caller still goes on to rediscover services.
            Method localMethod = BluetoothGatt.class.getDeclaredMethod("refresh");
            localMethod.setAccessible(true);
            localMethod.invoke(gatt);
        } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
            logger.assertion("gatt.refresh() failed.", e);
        }
    }

    private boolean hasMobilePdService(BluetoothGatt gatt) {
        return gatt.getService(BleUuid.MOBILE_PD_BLE_SERVICE) != null;
    }

    private void logServices(BluetoothGatt gatt) {
        List<BluetoothGattService> services = gatt.getServices();
        StringBuilder logMessage = new StringBuilder(String.format(Locale.ROOT, "Found %d services:", services.size()));
        for (BluetoothGattService gattService : services) {
            logMessage.append(String.format("%n%s", BleUuid.getReadableNameForLogging(gattService)));
        }
        logger.debug(logMessage.toString());
    }

    private void writeDescriptor(BluetoothGatt gatt, BluetoothGattDescriptor descriptor) {
        logger.debug(String.format("writeDescriptor(gatt=[%s], descriptor=[%s])", gatt, descriptor));
        gatt.writeDescriptor(descriptor);
    }

    private void disconnect(BluetoothGatt gatt) {
        logger.debug(String.format("disconnect(gatt=[%s])", gatt));
        gatt.disconnect();
    }

    private void close(BluetoothGatt gatt) {
        logger.debug(String.format("close(gatt=[%s])", gatt));
        gatt.close();
    }

    private void discoverServices(BluetoothGatt gatt) {
        logger.debug(String.format("discoverServices(gatt=[%s])", gatt));
        gatt.discoverServices();
    }

    private void readCharacteristic(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        logger.debug(String.format("readCharacteristic(gatt=[%s], characteristic=[%s])", gatt, characteristic));
        gatt.readCharacteristic(characteristic);
    }

    private boolean isCliqResponseCharacteristic(BluetoothGattCharacteristic characteristic) {
        return characteristic.getUuid().equals(BleUuid.MOBILE_PD_BLE_RESPONSE_CHARACTERISTIC);
    }

    private boolean isFirmwareRevCharacteristic(BluetoothGattCharacteristic characteristic) {
        return characteristic.getUuid().equals(BleUuid.FIRMWARE_REV_CHARACTERISTIC);
    }

    private boolean isCliqNotifyCharacteristic(BluetoothGattCharacteristic characteristic) {
        return MOBILE_PD_BLE_NOTIFY_CHARACTERISTIC.equals(characteristic.getUuid());
    }

    /**
     * The connection is not touched here; only an event with the wrapped device address is posted
     * for another component to act on.
     */
    private void gattForceDisconnect(BluetoothGatt gatt) {
        String macAddress = getDeviceMacAddress(gatt);
        EventBusProvider.post(new GattBlePdForceDisconnect(new MacAddress(macAddress)));
    }

    private static boolean characteristicWriteStatusIsOk(int status) {
        return status == BluetoothGatt.GATT_SUCCESS || status == GeneralGattStatus.GATT_CMD_STARTED.getCode();
    }

    private BluetoothDevice getDevice(BluetoothGatt gatt) {
        return gatt.getDevice();
    }

    private String getDeviceMacAddress(BluetoothGatt gatt) {
        BluetoothDevice device = getDevice(gatt);
        return device.getAddress();
    }
}
