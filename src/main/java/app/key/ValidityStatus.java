/*
 * Immutable, serializable record of a key's validity window: whether revalidation is used, plus
 * start and end times stored as epoch milliseconds. The constructor converts both Dates, so a null
 * for either throws NullPointerException. Equality and hashing use all three fields. No order
 * between start and end is checked.
 */
package app.key;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

class ValidityStatus implements Serializable {
    private final boolean usingRevalidation;
    private final long validityStartTimeMillis;
    private final long validityEndTimeMillis;

    ValidityStatus(final boolean usingRevalidation, final Date validityStartTime,
                   final Date validityEndTime) {
        this.usingRevalidation = usingRevalidation;
        this.validityStartTimeMillis = validityStartTime.getTime();
        this.validityEndTimeMillis = validityEndTime.getTime();
    }

    @Override
    public boolean equals(final Object object) {
        if (this == object) {
            return true;
        }
        if (object == null || ValidityStatus.class != object.getClass()) {
            return false;
        }

        final ValidityStatus that = (ValidityStatus) object;

        return usingRevalidation == that.usingRevalidation
                && validityStartTimeMillis == that.validityStartTimeMillis
                && validityEndTimeMillis == that.validityEndTimeMillis;

    }

    @Override
    public int hashCode() {
        return Objects.hash(usingRevalidation, validityStartTimeMillis, validityEndTimeMillis);
    }

    @Override
    public String toString() {
        return "ValidityStatus{" +
                "usingRevalidation=" + usingRevalidation +
                ", validityStartTimeMillis=" + validityStartTimeMillis +
                ", validityEndTimeMillis=" + validityEndTimeMillis +
                '}';
    }
}
