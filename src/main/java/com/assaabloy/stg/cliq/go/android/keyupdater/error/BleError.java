/*
 * Pairs a BleErrorCode with the GATT status that caused it, as a value object that is compared on
 * both fields. The one-argument constructor fills the cause with GeneralGattStatus.UNKNOWN.
 */
package com.assaabloy.stg.cliq.go.android.keyupdater.error;

import com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.GattStatus;
import com.assaabloy.stg.cliq.go.android.keyupdater.services.ble.GeneralGattStatus;

import java.util.Objects;

import org.apache.commons.lang3.Validate;

public class BleError {

    private final BleErrorCode errorCode;

    private final GattStatus cause;

    public BleError(BleErrorCode errorCode) {
        // Validate.notNull throws NullPointerException for a null code, so getErrorCode never
        // returns null.
        Validate.notNull(errorCode);
        this.errorCode = errorCode;
        this.cause = GeneralGattStatus.UNKNOWN;
    }

    public BleError(BleErrorCode errorCode, GattStatus cause) {
        Validate.notNull(errorCode);
        // Both arguments must be non-null, which lets equals and hashCode use the fields without
        // checks.
        Validate.notNull(cause);
        this.errorCode = errorCode;
        this.cause = cause;
    }

    public GattStatus getCause() {
        return this.cause;
    }

    public BleErrorCode getErrorCode() {
        return this.errorCode;
    }

    @Override
    public boolean equals(Object o) {
        boolean result = true;

        if (this == o) {
            result = true;
        } else if (o == null || getClass() != o.getClass()) {
            result = false;
        } else {
            final BleError bleError = (BleError) o;
            // Both fields are compared by identity, so two causes match only when they are the
            // same instance, as enum constants are.
            if ((this.errorCode != bleError.errorCode) || (this.cause != bleError.cause)) {
                result = false;
            }
        }

        return result;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the two fields that equals compares, which keeps the two methods
        // consistent.
        return Objects.hash(this.errorCode, this.cause);
    }

}
