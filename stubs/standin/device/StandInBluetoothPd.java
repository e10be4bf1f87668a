package standin.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a device (test only): a Bluetooth programming device, as the phone's Bluetooth stack
 * (Robolectric's ShadowBluetoothLeScanner and ShadowBluetoothGatt, joined in the tests) shows it to
 * the app. It advertises manufacturer data of company 0x012E starting with 'M', and per connection
 * offers the GATT services: Device Information with the firmware revision string
 * (0x2A26), and the lock-system PD service 669a0c30 with c31 (command, write), c32 (response, read)
 * and c33 (notify, with CCCD). Each write on c31 is answered with a notification on c33 (first byte:
 * 0 = answer from the PD, 1 = answer from the key) and the answer on the next read of c32. It answers
 * the PD's own frames (target 0xA0: REQ_VER and the rest EXECUTED) and the PD_INDICATION commands
 * (LEDs, buzzer; kept in {@link #indications()}), and relays frames for the key (target 0x40) to the
 * {@link StandInKey} it holds, or answers NOT_PRESENT when it holds none.
 */
public final class StandInBluetoothPd {

    public static final int NETWORK_LED = 0x03;
    public static final int DOWNLOAD_LED = 0x04;
    public static final int ERROR_LED = 0x06;
    public static final int BUZZER = 0x07;

    private static final UUID DEVICE_INFORMATION = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID FIRMWARE_REVISION = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    private static final UUID PD_SERVICE = UUID.fromString("669a0c30-0008-2482-e311-962ad0894ea7");
    private static final UUID COMMAND = UUID.fromString("669a0c31-0008-2482-e311-962ad0894ea7");
    private static final UUID RESPONSE = UUID.fromString("669a0c32-0008-2482-e311-962ad0894ea7");
    private static final UUID NOTIFY = UUID.fromString("669a0c33-0008-2482-e311-962ad0894ea7");
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private static final int COMPANY = 0x012E;
    private static final int MOBILE_PD = 'M';
    private static final int PD = 0xA0;
    private static final int KEY = 0x40;
    private static final int NOT_PRESENT = 0x80;

    private final String macAddress;
    private final String firmware;
    private final Map<Integer, Integer> indications = new ConcurrentHashMap<>();
    private volatile StandInKey key;

    public StandInBluetoothPd(final String macAddress, final String firmware) {
        this.macAddress = macAddress;
        this.firmware = firmware;
    }

    public String getMacAddress() {
        return macAddress;
    }

    /** Puts a key into the PD (null takes it out). */
    public void insert(final StandInKey key) {
        this.key = key;
    }

    /** The last state the app set per indicator (LED kind or BUZZER). */
    public Map<Integer, Integer> indications() {
        return indications;
    }

    private BluetoothDevice device() {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(macAddress);
    }

    /** One advertisement: manufacturer data of company 0x012E starting with 'M'. */
    public ScanResult advertisement(final int rssi) {
        final byte[] bytes = {2, 0x01, 0x06, 6, (byte) 0xFF, (byte) COMPANY, (byte) (COMPANY >> 8), MOBILE_PD, 0x01, 0x02};
        try {
            final ScanRecord record = (ScanRecord) ScanRecord.class.getMethod("parseFromBytes", byte[].class)
                    .invoke(null, (Object) bytes);
            return new ScanResult(device(), record, rssi, SystemClock.elapsedRealtimeNanos());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The GATT server side of one connection: its services, and {@link Gatt#link} for the app's
     * callbacks. The phone's Bluetooth stack (ShadowBluetoothGatt in a run) offers the services,
     * lets the app enable notifications on {@link Gatt#notify}, and hands the app's callback to link.
     */
    public Gatt newGatt() {
        return new Gatt();
    }

    public final class Gatt {
        public final List<BluetoothGattService> services = new ArrayList<>();
        public final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        private final BluetoothGattCharacteristic response = new BluetoothGattCharacteristic(RESPONSE,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);

        private Gatt() {
            final BluetoothGattService information = new BluetoothGattService(DEVICE_INFORMATION,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            final BluetoothGattCharacteristic revision = new BluetoothGattCharacteristic(FIRMWARE_REVISION,
                    BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            revision.setValue(firmware.getBytes(StandardCharsets.US_ASCII));
            information.addCharacteristic(revision);
            final BluetoothGattService pd = new BluetoothGattService(PD_SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
            pd.addCharacteristic(new BluetoothGattCharacteristic(COMMAND,
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            pd.addCharacteristic(response);
            notify.addDescriptor(new BluetoothGattDescriptor(CLIENT_CONFIG,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            pd.addCharacteristic(notify);
            services.add(information);
            services.add(pd);
        }

        /** The callback the stack calls: passes each call on to the app's, answering command writes. */
        public BluetoothGattCallback link(final BluetoothGattCallback app) {
            return new Link(app, response, notify);
        }
    }

    /** Passes the stack's callbacks on to the app's, answering each command write on c33/c32. */
    private final class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback app;
        private final BluetoothGattCharacteristic response;
        private final BluetoothGattCharacteristic notify;

        Link(final BluetoothGattCallback app, final BluetoothGattCharacteristic response,
             final BluetoothGattCharacteristic notify) {
            this.app = app;
            this.response = response;
            this.notify = notify;
        }

        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
            app.onConnectionStateChange(gatt, status, newState);
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
            app.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
            app.onMtuChanged(gatt, mtu, status);
        }

        @Override
        public void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
            app.onDescriptorWrite(gatt, descriptor, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                         final int status) {
            app.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic,
                                          final int status) {
            app.onCharacteristicWrite(gatt, characteristic, status);
            if (COMMAND.equals(characteristic.getUuid())) {
                final byte[] written = characteristic.getValue();
                final boolean fromKey = written.length > 1 && (written[0] & 0xFF) == StandInKey.COMMAND
                        && (written[1] & 0xFF) == KEY && key != null;
                response.setValue(answer(written));
                notify.setValue(new byte[] {(byte) (fromKey ? 1 : 0)});
                app.onCharacteristicChanged(gatt, notify);
            }
        }
    }

    /** The answer to one write on the command characteristic. */
    byte[] answer(final byte[] written) {
        if (written.length >= 5 && written[0] == 0x02 && (written[2] & 0xFF) == 0x80) {
            indications.put(written[3] & 0xFF, written[4] & 0xFF);
            return new byte[] {0x04, 4, written[2], StandInKey.EXECUTED};
        }
        if (written.length >= 3 && written[0] == 0x02) {
            return new byte[] {0x04, 4, written[2], StandInKey.EXECUTED};
        }
        if (!StandInKey.isCommand(written)) {
            return StandInKey.response(0x80, PD, StandInKey.CMD_ERR, new byte[0]);
        }
        final int target = written[1] & 0xFF;
        final int source = written[2] & 0xFF;
        if (target == KEY) {
            final StandInKey held = key;
            return held == null ? StandInKey.response(source, target, NOT_PRESENT, new byte[0]) : held.answer(written);
        }
        if ((written[3] & 0xFF) == StandInKey.REQ_VER) {
            final byte[] version = new byte[8];
            version[4] = 2;     // minor
            version[5] = 1;     // major
            return StandInKey.response(source, target, StandInKey.EXECUTED, version);
        }
        return StandInKey.response(source, target, StandInKey.EXECUTED, new byte[0]);
    }
}
