/*
 * A USB programming device modelled as a key container: the serial number given to the constructor
 * becomes its id, its name and its serial number. The firmware version is separate state that
 * starts null and may stay null. A static overload reads the serial number straight from an
 * Android UsbDevice. Status changes go directly to the inherited field.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.services;

import android.hardware.usb.UsbDevice;

import com.assaabloy.stg.cliq.go.android.domain.AbstractKeyContainer;
import com.assaabloy.stg.cliq.go.android.domain.KeyContainerId;

import app.cache.notify.Version;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * A USB programming device, known by its serial number.
 */
public class UsbPd extends AbstractKeyContainer {

    private final String serialNumber;

    /** *** May be NULL *** */
    private Version pdFirmwareVersion;

    public UsbPd(String serialNumber) {
        // The id is built from the same string that getName and getSerialNumber later return.
        super(KeyContainerId.forUsbPd(serialNumber));
        this.serialNumber = serialNumber;
    }

    /**
     * @return the serial number the device reports; may be NULL.
     */
    public static String getSerialNumber(UsbDevice device) {
        return device.getSerialNumber();
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String getName() {
        return serialNumber;
    }

    /**
     * @return May be NULL.
     */
    public Version getPdFirmwareVersion() {
        return pdFirmwareVersion;
    }

    /**
     * @param pdFirmwareVersion May be NULL.
     */
    public void setPdFirmwareVersion(Version pdFirmwareVersion) {
        this.pdFirmwareVersion = pdFirmwareVersion;
    }

    @Override
    public void setStatus(State status) {
        // No check or event happens here; callers such as RefreshStatusAfterErrorRunnable announce
        // the change themselves.
        this.status = status;
    }

    @Override
    public String toString() {
        // The superclass text comes first; a null firmware version is printed in ToStringBuilder's
        // null form.
        return new ToStringBuilder(this)
                .appendSuper(super.toString())
                .append("serialNumber", serialNumber)
                .append("pdFirmwareVersion", pdFirmwareVersion)
                .toString();
    }
}
