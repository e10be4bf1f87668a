/*
 * Event reporting a failed conversation with the device of a given serial number, together with
 * the error, and neither value may be null. Equality first requires the same runtime class, then
 * both the base serial-number comparison and the error must match. hashCode folds the base hash
 * and the error into a HashCodeBuilder seeded with 17 and multiplier 37, so equal events hash
 * alike.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.messages.internal.usb.pd;

import androidx.annotation.NonNull;

import com.assaabloy.stg.cliq.go.android.keyupdater.error.UsbError;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class UsbPdConversationFailed extends AbstractUsbDeviceEvent {

    private final UsbError usbError;

    public UsbPdConversationFailed(@NonNull String serialNumber, @NonNull UsbError usbError) {
        super(serialNumber);
        // Checked after the super call, so a null serial number fails first, before the error is
        // examined.
        Validate.notNull(usbError);
        this.usbError = usbError;
    }

    public UsbError getUsbError() {
        return usbError;
    }

    @Override
    public boolean equals(Object o) {
        final boolean result;

        if (this == o) {
            result = true;
        } else if ((o != null) && (getClass() == o.getClass())) {
            UsbPdConversationFailed that = (UsbPdConversationFailed) o;

            result = new EqualsBuilder()
                    .appendSuper(super.equals(o))
                    .append(this.usbError, that.usbError)
                    .isEquals();
        } else {
            result = false;
        }

        return result;
    }

    @Override
    public int hashCode() {
        return new HashCodeBuilder(17, 37)
                .appendSuper(super.hashCode())
                .append(this.usbError)
                .toHashCode();
    }
}
