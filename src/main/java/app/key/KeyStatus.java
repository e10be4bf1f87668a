/*
 * Immutable, serializable key status that combines a key-time validity flag and an offset with a
 * ValidityStatus and an ActivationStatus. Instances come only from create, which builds both
 * nested objects from raw flags and dates and passes them to the private constructor. Equality,
 * hashing and toString cover all four parts and delegate to the nested types.
 */
package app.key;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public final class KeyStatus implements Serializable {
    private final boolean keyTimeValid;
    private final long keyTimeOffset;
    private final ValidityStatus validityStatus;
    private final ActivationStatus activationStatus;

    private KeyStatus(final boolean keyTimeValid, final long keyTimeOffset,
                      final ValidityStatus validityStatus,
                      final ActivationStatus activationStatus) {
        this.keyTimeValid = keyTimeValid;
        this.keyTimeOffset = keyTimeOffset;
        this.validityStatus = validityStatus;
        this.activationStatus = activationStatus;
    }

    /**
     * Bad input is rejected through the nested constructors. A temporary PIN without pinSet throws
     * IllegalArgumentException. A null validity start, validity end or activation end date throws
     * NullPointerException, because each is converted to milliseconds.
     */
    public static KeyStatus create(final boolean keyTimeValid, final long keyTimeOffset,
                                   final boolean usingRevalidation,
                                   final Date validityStartTime, final Date validityEndTime,
                                   final boolean pinUsed, final boolean pinSet,
                                   final boolean temporaryPin, final int numPinTriesLeft,
                                   final Date activationEndTime) {
        final ValidityStatus validityStatus = new ValidityStatus(usingRevalidation, validityStartTime,
                validityEndTime);
        final ActivationStatus activationStatus = new ActivationStatus(pinUsed, pinSet, temporaryPin,
                numPinTriesLeft, activationEndTime);
        return new KeyStatus(keyTimeValid, keyTimeOffset, validityStatus, activationStatus);
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || KeyStatus.class != object.getClass()) {
            return false;
        }

        final KeyStatus that = (KeyStatus) object;

        // Through create both nested objects are always non-null, so they are compared without
        // null checks.
        return keyTimeValid == that.keyTimeValid
                && keyTimeOffset == that.keyTimeOffset
                && validityStatus.equals(that.validityStatus)
                && activationStatus.equals(that.activationStatus);
    }

    @Override
    public int hashCode() {
        return Objects.hash(keyTimeValid, keyTimeOffset, validityStatus, activationStatus);
    }

    @Override
    public String toString() {
        return "KeyStatus{" +
                "keyTimeValid=" + keyTimeValid +
                ", keyTimeOffset=" + keyTimeOffset +
                ", validityStatus=" + validityStatus +
                ", activationStatus=" + activationStatus +
                '}';
    }
}
