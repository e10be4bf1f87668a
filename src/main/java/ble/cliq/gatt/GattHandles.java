/*
 * Defines the fixed set of service, characteristic and descriptor handles, and turns any handle
 * into a readable string for logs. The static block builds each service and hangs its
 * characteristics and descriptors off it, keeping the cliq handles and the firmware revision
 * characteristic in public constants. The toString helpers use findConstantName, which reflects
 * over this class's fields, to print a constant's field name. Otherwise they fall back to the
 * parent's description plus the UUID.
 */
package ble.cliq.gatt;

import java.lang.reflect.Field;
import java.util.UUID;

public final class GattHandles {
    /**
     * Used as the descriptor UUID for every descriptor created below.
     */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static final ServiceHandle cliqServiceHandle;
    public static final CharacteristicHandle cliqSyncHandle;
    public static final CharacteristicHandle cliqAsyncHandle;
    public static final CharacteristicHandle cliqNotifyHandle;
    public static final DescriptorHandle cliqNotifyConfigHandle;

    /**
     * Firmware revision characteristic of the device information service.
     */
    public static final CharacteristicHandle firmwareRevisionHandle;

    static {
        ServiceHandle deviceInfoService = new ServiceHandle(UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb"));
        firmwareRevisionHandle = deviceInfoService.createCharacteristicHandle(UUID.fromString("00002a26-0000-1000-8000-00805f9b34fb"));
        // Handles not assigned to a field have no constant name, so describeCharacteristic prints
        // them as their service description followed by their UUID.
        deviceInfoService.createCharacteristicHandle(UUID.fromString("00002a27-0000-1000-8000-00805f9b34fb"));
        deviceInfoService.createCharacteristicHandle(UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb"));

        ServiceHandle secureAPService = new ServiceHandle(UUID.fromString("669a0c20-0008-2482-e311-962ad0894ea7"));
        secureAPService.createCharacteristicHandle(UUID.fromString("669a0c21-0008-2482-e311-962ad0894ea7"));
        secureAPService.createCharacteristicHandle(UUID.fromString("669a0c22-0008-2482-e311-962ad0894ea7"));
        secureAPService.createCharacteristicHandle(UUID.fromString("669a0c23-0008-2482-e311-962ad0894ea7")).createDescriptorHandle(CLIENT_CONFIG_UUID);

        ServiceHandle carservicesBroadcomService = new ServiceHandle(UUID.fromString("f000ffc0-0451-4000-b000-000000000000"));
        CharacteristicHandle ffc1Handle = carservicesBroadcomService.createCharacteristicHandle(UUID.fromString("f000ffc1-0451-4000-b000-000000000000"));
        CharacteristicHandle ffc2Handle = carservicesBroadcomService.createCharacteristicHandle(UUID.fromString("f000ffc2-0451-4000-b000-000000000000"));
        ffc1Handle.createDescriptorHandle(CLIENT_CONFIG_UUID);
        ffc2Handle.createDescriptorHandle(CLIENT_CONFIG_UUID);

        // UUID.fromString parses hex digits regardless of case, so the uppercase C yields the same
        // UUID as a lowercase one.
        cliqServiceHandle = new ServiceHandle(UUID.fromString("669a0C30-0008-2482-e311-962ad0894ea7"));
        cliqSyncHandle = cliqServiceHandle.createCharacteristicHandle(UUID.fromString("669a0c31-0008-2482-e311-962ad0894ea7"));
        cliqAsyncHandle = cliqServiceHandle.createCharacteristicHandle(UUID.fromString("669a0c32-0008-2482-e311-962ad0894ea7"));
        cliqNotifyHandle = cliqServiceHandle.createCharacteristicHandle(UUID.fromString("669a0c33-0008-2482-e311-962ad0894ea7"));
        // This must come after cliqNotifyHandle is assigned, since the descriptor is created from
        // it.
        cliqNotifyConfigHandle = cliqNotifyHandle.createDescriptorHandle(CLIENT_CONFIG_UUID);
    }

    private GattHandles() {

    }

    /**
     * Tries to find a name for the given characteristic.
     */
    private static String describeCharacteristic(CharacteristicHandle handle) {
        String description = findConstantName(handle);
        if (null != description) return description;
        // Example: an unnamed characteristic whose service equals cliqServiceHandle prints as
        // cliqServiceHandle,<its uuid>; under an unnamed service, the service UUID takes that
        // place.
        description = describeService(handle.getServiceHandle()) + ",";
        return description + handle.getUuid();
    }

    /**
     * Tries to find a name for the given descriptor.
     */
    private static String describeDescriptor(DescriptorHandle handle) {
        String description = findConstantName(handle);
        if (null != description) return description;
        description = describeCharacteristic(handle.getCharacteristicHandle()) + ",";
        return description + handle.getUuid();
    }

    /**
     * Tries to find a name for the given service.
     */
    private static String describeService(ServiceHandle handle) {
        String description = findConstantName(handle);
        if (null != description) return description;
        return handle.getUuid().toString();
    }

    /**
     * Returns the name of the constant field equal to the given object, or null if there is none.
     */
    private static String findConstantName(Object object) {
        for (Field field : GattHandles.class.getDeclaredFields()) {
            // The type must match exactly, so a handle is only compared with constants declared as
            // its own class, and CLIENT_CONFIG_UUID is skipped for every handle.
            if (!object.getClass().equals(field.getType())) continue;
            Object constant;
            try {
                // Passing null works because the fields are static; an inaccessible field is
                // skipped rather than failing the description.
                constant = field.get(null);
            } catch (IllegalAccessException e) {
                continue;
            }
            // If two constants were equal, the name returned would depend on getDeclaredFields
            // order, which reflection does not specify.
            if (object.equals(constant)) return field.getName();
        }
        return null;
    }

    public static String characteristicToString(CharacteristicHandle handle) {
        return "CharacteristicHandle{" + describeCharacteristic(handle) + "}";
    }

    public static String descriptorToString(DescriptorHandle handle) {
        return "DescriptorHandle{" + describeDescriptor(handle) + "}";
    }

    public static String serviceToString(ServiceHandle handle) {
        return "ServiceHandle{" + describeService(handle) + "}";
    }
}
