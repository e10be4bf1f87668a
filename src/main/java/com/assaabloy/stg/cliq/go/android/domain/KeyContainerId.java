/*
 * Identifies the device that holds a key: either a Bluetooth device by MAC address or a USB device
 * by serial number, both stored as one string tagged with a private type. Instances come only from
 * the two factory methods. Each accessor checks the tag, so asking a USB id for a MAC address, or
 * a Bluetooth id for a serial number, throws UnsupportedOperationException.
 */
package com.assaabloy.stg.cliq.go.android.domain;

import app.cache.notify.MacAddress;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * Wraps either a Bluetooth MAC address or a USB serial number.
 */
public class KeyContainerId {

    private enum Type {
        BLE_PD,
        USB_PD
    }

    private final Type type;
    /**
     * Holds the MAC address in its string form for BLE_PD and the serial number as given for
     * USB_PD.
     */
    private final String idWithinType;

    private KeyContainerId(Type type, String idWithinType) {
        this.type = type;
        this.idWithinType = idWithinType;
    }

    public static KeyContainerId forBlePd(MacAddress bleMacAddress) {
        return new KeyContainerId(Type.BLE_PD, bleMacAddress.toString());
    }

    public static KeyContainerId forUsbPd(String usbSerialNumber) {
        return new KeyContainerId(Type.USB_PD, usbSerialNumber);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        KeyContainerId other = (KeyContainerId) obj;
        EqualsBuilder equalsBuilder = new EqualsBuilder();
        equalsBuilder.append(type, other.type);
        equalsBuilder.append(idWithinType, other.idWithinType);
        return equalsBuilder.isEquals();
    }

    /**
     * Builds a new MacAddress from the stored string on every call rather than keeping the
     * original object.
     */
    public MacAddress getMacAddress() {
        if (type == Type.USB_PD) {
            throw new UnsupportedOperationException("Could not get MAC address for this id.");
        }
        return new MacAddress(idWithinType);
    }

    public String getSerialNumber() {
        if (type != Type.USB_PD) {
            throw new UnsupportedOperationException("Could not get serial number for this id.");
        }
        return idWithinType;
    }

    @Override
    public int hashCode() {
        HashCodeBuilder hashCodeBuilder = new HashCodeBuilder(17, 37);
        hashCodeBuilder.append(type);
        hashCodeBuilder.append(idWithinType);
        return hashCodeBuilder.toHashCode();
    }

    public boolean isForBlePd() {
        return type == Type.BLE_PD;
    }

    public boolean isForUsbPd() {
        return type == Type.USB_PD;
    }

    @Override
    public String toString() {
        ToStringBuilder toStringBuilder = new ToStringBuilder(this);
        toStringBuilder.append("type", type);
        // The label follows the type: a USB id prints its value as serialNumber, and a Bluetooth
        // id as macAddress.
        toStringBuilder.append(type == Type.USB_PD ? "serialNumber" : "macAddress", idWithinType);
        return toStringBuilder.toString();
    }
}
