/*
 * Message carrying raw bytes for the device at a MAC address. The array is copied on the way in
 * and on the way out, so the stored bytes cannot change after construction. Equality and hash use
 * the array contents, and toString prints them as hex.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.pd;

import com.assaabloy.stg.cliq.android.common.util.ByteUtil;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.BleDeviceEvent;

import app.cache.notify.MacAddress;

import java.util.Arrays;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class GattBlePdReadResponse extends BleDeviceEvent {

    private final byte[] bytes;

    public GattBlePdReadResponse(final String macAddress, final byte[] bytes) {
        super(new MacAddress(macAddress));
        Validate.notNull(bytes);

        // The copy separates the stored bytes from the caller's array, which the caller may reuse.
        this.bytes = Arrays.copyOf(bytes, bytes.length);
    }

    public byte[] getBytes() {
        // Returns a new copy on each call, so changing the result has no effect on this message.
        return Arrays.copyOf(bytes, bytes.length);
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) return true;
        if (other == null || getClass() != other.getClass()) return false;
        if (!super.equals(other)) return false;

        final GattBlePdReadResponse that = (GattBlePdReadResponse) other;

        // Arrays.equals compares the contents; equals on the arrays themselves would compare only
        // references.
        return Arrays.equals(this.bytes, that.bytes);
    }


    @Override
    public int hashCode() {
        // Arrays.hashCode gives the same value for equal contents, which matches the content-based
        // equals.
        return new HashCodeBuilder(31, 27)
                .appendSuper(super.hashCode())
                .append(Arrays.hashCode(this.bytes))
                .toHashCode();
    }

    @Override
    public String toString() {
        // Shows the bytes as hex through ByteUtil, so log output is readable.
        return new ToStringBuilder(this)
                .append("macAddress", getMacAddress())
                .append("bytes", ByteUtil.toHexString(bytes))
                .toString();
    }
}
