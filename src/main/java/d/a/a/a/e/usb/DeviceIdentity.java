/*
 * Holds a USB device's fixed serial number and its changeable name and attached flag under a
 * read/write lock, and runs onChange after a write that changed something. A new identity starts
 * attached.
 */
package d.a.a.a.e.usb;

import d.a.a.a.c.util.ReadWriteLockHelper;

class DeviceIdentity {
    private final ReadWriteLockHelper lock = new ReadWriteLockHelper();
    private final String serialNumber;
    private final Runnable onChange;
    private String deviceName;
    private boolean attached;

    DeviceIdentity(String serialNumber, String deviceName, Runnable onChange) {
        this.serialNumber = serialNumber;
        this.deviceName = deviceName;
        this.attached = true;
        this.onChange = onChange;
    }

    /**
     * Runs under the write lock and also reattaches: a detached device given its same name still
     * counts as a change. Needs a non-null current name.
     */
    private boolean updateDeviceName(String deviceName) {
        if (this.deviceName.equals(deviceName) && this.attached)
            return false;
        this.deviceName = deviceName;
        this.attached = true;
        return true;
    }

    private String readDeviceName() {
        return deviceName;
    }

    private boolean readAttached() {
        return this.attached;
    }

    String getSerialNumber() {
        return serialNumber;
    }

    String getDeviceName() {
        return lock.readValue(this::readDeviceName);
    }

    void setDeviceName(String deviceName) {
        if (lock.checkWithWriteLock(() -> updateDeviceName(deviceName))) {
            onChange.run();
        }
    }

    boolean isAttached() {
        return lock.checkWithReadLock(this::readAttached);
    }

    private boolean clearAttached() {
        if (!this.attached) {
            return false;
        }
        this.attached = false;
        return true;
    }

    /**
     * Fires onChange only when the device was attached, so repeat calls stay silent.
     */
    void detach() {
        if (lock.checkWithWriteLock(this::clearAttached)) {
            onChange.run();
        }
    }
}
