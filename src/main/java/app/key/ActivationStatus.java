/*
 * Immutable, serializable snapshot of a key's PIN state: a PinStatus derived from three flags, the
 * number of PIN tries left and the activation end time in epoch milliseconds. The package-visible
 * constructor folds the flags through PinStatus.fromFlags and converts the Date, so a null
 * activationEndTime throws NullPointerException. Equality and hashing use all three stored fields.
 */
package app.key;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

class ActivationStatus implements Serializable {
    private final PinStatus pinStatus;
    private final int numPinTriesLeft;
    private final long activationEndTimeMillis;

    private ActivationStatus(final PinStatus pinStatus, final int numPinTriesLeft,
                             final long activationEndTimeMillis) {
        this.pinStatus = pinStatus;
        this.numPinTriesLeft = numPinTriesLeft;
        this.activationEndTimeMillis = activationEndTimeMillis;
    }

    ActivationStatus(final boolean pinUsed, final boolean pinSet, final boolean temporaryPin,
                     final int numPinTriesLeft, final Date activationEndTime) {
        this(PinStatus.fromFlags(pinUsed, pinSet, temporaryPin), numPinTriesLeft, activationEndTime.getTime());
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || ActivationStatus.class != object.getClass()) {
            return false;
        }
        final ActivationStatus that = (ActivationStatus) object;

        return numPinTriesLeft == that.numPinTriesLeft
                && pinStatus == that.pinStatus
                && activationEndTimeMillis == that.activationEndTimeMillis;

    }

    @Override
    public int hashCode() {
        return Objects.hash(pinStatus, numPinTriesLeft, activationEndTimeMillis);
    }

    @Override
    public String toString() {
        return "ActivationStatus{" +
                "pinStatus=" + pinStatus +
                ", numPinTriesLeft=" + numPinTriesLeft +
                ", activationEndTimeMillis=" + activationEndTimeMillis +
                '}';
    }

    enum PinStatus {
        PIN_NOT_USED,
        PIN_NOT_SET,
        TEMPORARY_PIN_SET,
        NORMAL_PIN_SET;

        static PinStatus fromFlags(final boolean pinUsed, final boolean pinSet, final boolean temporaryPin) {
            // A temporary PIN is accepted only when pinSet is also true, so (pinUsed=true,
            // pinSet=false, temporaryPin=true) throws.
            if (temporaryPin && !pinSet) {
                throw new IllegalArgumentException("pinSet must be true!");
            }

            // Checks run in priority order. pinUsed=false gives PIN_NOT_USED whatever the other
            // flags are, and temporaryPin wins over pinSet. Example: (true, true, false) gives
            // NORMAL_PIN_SET and (true, false, false) gives PIN_NOT_SET.
            if (!pinUsed) {
                return PIN_NOT_USED;
            } else if (temporaryPin) {
                return TEMPORARY_PIN_SET;
            } else if (pinSet) {
                return NORMAL_PIN_SET;
            } else {
                return PIN_NOT_SET;
            }
        }
    }
}
