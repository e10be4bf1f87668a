/*
 * Holds the UUIDs of the BLE services, characteristics and descriptors this code uses, plus
 * helpers to build or name UUIDs. The three logging overloads share one private lookup that scans
 * this class's UUID-typed fields by reflection. It returns the name of the field whose value
 * equals the given UUID, or a formatted raw UUID when there is none. The other helpers build full
 * UUIDs from a 16-bit alias placed on a base, or from 32 hex digits.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services.ble;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import androidx.annotation.NonNull;

import java.lang.reflect.Field;
import java.util.UUID;

/**
 * Helpers and constants for BLE UUIDs.
 */
public final class BleUuid {

    private static final int ALIAS_END = 8;
    private static final int ALIAS_START_16_BIT = 4;
    /**
     * Base whose characters 4 to 7 are replaced by a 16-bit alias; the OAD constants below follow
     * this pattern.
     */
    private static final String TI_BASE_UUID = "f0000000-0451-4000-b000-000000000000";
    public static final UUID DEVICE_INFORMATION_SERVICE = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID FIRMWARE_REV_CHARACTERISTIC = UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb");
    public static final UUID HARDWARE_REV_CHARACTERISTIC = UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb");
    public static final UUID SOFTWARE_REV_CHARACTERISTIC = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public static final UUID OAD_SERVICE = UUID.fromString("f000ffc0-0451-4000-b000-000000000000");
    public static final UUID OAD_IDENTIFY_CHARACTERISTIC = UUID.fromString("f000ffc1-0451-4000-b000-000000000000");
    public static final UUID OAD_BLOCK_TRANSFER_CHARACTERISTIC = UUID.fromString("f000ffc2-0451-4000-b000-000000000000");
    public static final UUID MOBILE_PD_BLE_SERVICE = UUID.fromString("669a0C30-0008-2482-e311-962ad0894ea7");
    public static final UUID MOBILE_PD_BLE_COMMAND_CHARACTERISTIC = UUID.fromString("669a0c31-0008-2482-e311-962ad0894ea7");
    public static final UUID MOBILE_PD_BLE_RESPONSE_CHARACTERISTIC = UUID.fromString("669a0c32-0008-2482-e311-962ad0894ea7");
    public static final UUID MOBILE_PD_BLE_NOTIFY_CHARACTERISTIC = UUID.fromString("669a0c33-0008-2482-e311-962ad0894ea7");
    public static final UUID BLE_KEY_SERVICE = UUID.fromString("669a0c20-0008-2482-e311-962ad0894ea7");
    public static final UUID BLE_KEY_COMMAND_CHARACTERISTIC = UUID.fromString("669a0c21-0008-2482-e311-962ad0894ea7");
    public static final UUID BLE_KEY_RESPONSE_CHARACTERISTIC = UUID.fromString("669a0c22-0008-2482-e311-962ad0894ea7");
    public static final UUID BLE_KEY_NOTIFY_CHARACTERISTIC = UUID.fromString("669a0c23-0008-2482-e311-962ad0894ea7");
    /**
     * Positions are applied in order to the growing string, so inserting at 8 shifts later text;
     * 13, 18 and 23 already count the earlier hyphens, giving the 8-4-4-4-12 layout.
     */
    private static final int[] HYPHEN_POSITIONS = {8, 13, 18, 23};

    private BleUuid() { /*Hidden constructor*/ }

    public static String getReadableNameForLogging(@NonNull BluetoothGattDescriptor descriptor) {
        return getReadableNameForLogging(descriptor.getUuid());
    }
    public static String getReadableNameForLogging(@NonNull BluetoothGattCharacteristic characteristic) {
        return getReadableNameForLogging(characteristic.getUuid());
    }
    public static String getReadableNameForLogging(@NonNull BluetoothGattService bluetoothGattService) {
        return getReadableNameForLogging(bluetoothGattService.getUuid());
    }

    private static String getReadableNameForLogging(@NonNull UUID uuid) {
        // Every declared field is visited, including the int, String and array constants, but only
        // UUID-typed fields are read. All UUID fields here are public and static with distinct
        // values, so get(null) reads each one without an instance and at most one field can match.
        Field[] declaredFields = BleUuid.class.getDeclaredFields();
        for (Field field : declaredFields) {
            Class<UUID> uuidClass = UUID.class;
            if (uuidClass.equals(field.getType())) {
                try {
                    UUID value = (UUID) field.get(null);
                    if (value.equals(uuid)) {
                        return field.getName();
                    }
                } catch (IllegalAccessException e) {
                    //Ignore
                }
            }
        }
        // An unmatched UUID comes back as its text wrapped in "<UUID:" and ">".
        return String.format("<UUID:%s>", uuid);
    }

    public static UUID toTiUuidFrom16BitAlias(String alias) {
        return toUuidFrom16BitAlias(alias, TI_BASE_UUID);
    }

    private static UUID toUuidFrom16BitAlias(final String alias, final String base) {
        // The first four base characters are kept, then the alias, then the base from index 8. For
        // example, alias "ffc1" yields OAD_IDENTIFY_CHARACTERISTIC. Any alias that is not four
        // characters long shifts the layout.
        return UUID.fromString(base.substring(0, ALIAS_START_16_BIT) + alias + base.substring(ALIAS_END));
    }

    public static UUID fromString(final String uuidStringWithoutDashes) {
        // Hyphens already present are stripped first, so input with or without hyphens works, as
        // long as it holds 32 hex digits.
        StringBuilder builder = new StringBuilder(uuidStringWithoutDashes.replace("-", ""));
        for (int position : HYPHEN_POSITIONS) {
            builder.insert(position, '-');
        }
        return UUID.fromString(builder.toString());
    }
}
