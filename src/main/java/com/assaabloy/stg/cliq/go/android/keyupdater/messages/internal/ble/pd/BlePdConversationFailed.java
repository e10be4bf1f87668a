/*
 * Message reporting that a conversation with the device at a MAC address failed, together with the
 * BleError describing why. Two messages are equal only when the class, the superclass state and
 * the BleError (code and cause) all match.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.ble.pd;

import com.assaabloy.stg.cliq.go.android.keyupdater.error.BleError;
import com.assaabloy.stg.cliq.go.android.keyupdater.messages.BleDeviceEvent;

import app.cache.notify.MacAddress;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class BlePdConversationFailed extends BleDeviceEvent {

    private final BleError bleError;

    public BlePdConversationFailed(final String macAddress, final BleError bleError) {

        super(new MacAddress(macAddress));
        // A null error is rejected, so getBleError never returns null.
        Validate.notNull(bleError);

        this.bleError = bleError;
    }

    public BleError getBleError() {
        return bleError;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BlePdConversationFailed otherEvent = (BlePdConversationFailed) o;

        // appendSuper folds in the result of BleDeviceEvent.equals, so messages for different
        // addresses are never equal.
        return new EqualsBuilder()
                .appendSuper(super.equals(o))
                .append(bleError, otherEvent.bleError)
                .isEquals();
    }

    @Override
    public int hashCode() {
        // Hashes the superclass hash and then the BleError with seeds 17 and 37, the same parts
        // that equals compares.
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(bleError)
                .toHashCode();
    }
}
