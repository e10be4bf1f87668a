package com.assaabloy.stg.cliq.go.android.domain;

import java.util.Date;

import org.apache.commons.lang3.Validate;
import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * An immutable representation of the aggregated key status, including validation period, schedule, and PIN status.
 *
 */
public class KeyStatus {

	/**
	 * Has null validity and activation parts, so only equals, hashCode, toString and the
	 * is-methods, which check keyStatusKnown first, are safe to call on it.
	 */
	public static final KeyStatus UNKNOWN = new KeyStatus(false, false, 0, null, null);

	/**
	 * If true, the status of the key is known, otherwise it is unknown and only {@code hashCode} {@code toString}
	 * and {@code equals} are guaranteed to work.
	 */
	private final boolean keyStatusKnown;
	/**
	 * Whether the time on the key equals the time on the phone.
	 */
	private final boolean keyTimeValid;
	/**
	 * The difference between the phone time and the key time.
	 * Key time = phone time + key time offset.
	 */
	private final long keyTimeOffset;
	/**
	 * Validation period.
	 */
	private final ValidityStatus validityStatus;
	/**
	 * PIN information.
	 */
	private final ActivationStatus activationStatus;

	private KeyStatus(final boolean keyStatusKnown,
	                  final boolean keyTimeValid,
	                  final long keyTimeOffset,
	                  final ValidityStatus validityStatus,
	                  final ActivationStatus activationStatus) {

		// Null sub-statuses are allowed only for an unknown status, so a known instance always has
		// both parts.
		if (keyStatusKnown) {
			Validate.notNull(validityStatus);
			Validate.notNull(activationStatus);
		}

		this.keyStatusKnown = keyStatusKnown;
		this.keyTimeValid = keyTimeValid;
		this.keyTimeOffset = keyTimeOffset;
		this.validityStatus = validityStatus;
		this.activationStatus = activationStatus;
	}

	/**
	 * Copies the known status and replaces only the activation end. Throws IllegalStateException
	 * if the given status is unknown.
	 */
	public static KeyStatus createWithNewActivation(final KeyStatus keyStatus, final Date activationEnd) {
		keyStatus.validateKeyStatusKnown();

		final ActivationStatus newActivationStatus = new ActivationStatus(
				keyStatus.activationStatus.isUsingPinValidation(),
				keyStatus.activationStatus.isPinSet(),
				keyStatus.activationStatus.isTemporaryPinSet(),
				keyStatus.activationStatus.getNumPinTriesLeft(),
				activationEnd
		);

		return new KeyStatus(true,
		                     keyStatus.keyTimeValid,
		                     keyStatus.keyTimeOffset,
		                     keyStatus.validityStatus,
		                     newActivationStatus);
	}

	/**
	 * Keeps the PIN flags and activation end and replaces only the try count. Passing 0 makes
	 * isPinBlocked true when PIN validation is used.
	 */
	public static KeyStatus createWithNewNumPinTriesLeft(final KeyStatus keyStatus, int numPinTriesLeft) {
		keyStatus.validateKeyStatusKnown();

		final ActivationStatus newActivationStatus = new ActivationStatus(
				keyStatus.activationStatus.isUsingPinValidation(),
				keyStatus.activationStatus.isPinSet(),
				keyStatus.activationStatus.isTemporaryPinSet(),
				numPinTriesLeft,
				new Date(keyStatus.activationStatus.getActivationEndTimeMillis())
		);

		return new KeyStatus(true,
		                     keyStatus.keyTimeValid,
		                     keyStatus.keyTimeOffset,
		                     keyStatus.validityStatus,
		                     newActivationStatus);
	}

	/**
	 * Clears only the temporary PIN flag, so isNewPinNeeded turns false and the other PIN fields
	 * stay as they were.
	 */
	public static KeyStatus createWithNoNewPinNeeded(final KeyStatus keyStatus) {
		keyStatus.validateKeyStatusKnown();

		final ActivationStatus newActivationStatus = new ActivationStatus(
				keyStatus.activationStatus.isUsingPinValidation(),
				keyStatus.activationStatus.isPinSet(),
				false,
				keyStatus.activationStatus.getNumPinTriesLeft(),
				new Date(keyStatus.activationStatus.getActivationEndTimeMillis())
		);

		return new KeyStatus(true,
		                     keyStatus.keyTimeValid,
		                     keyStatus.keyTimeOffset,
		                     keyStatus.validityStatus,
		                     newActivationStatus);
	}

	/**
	 * Keeps only the PIN validation flag. Zero tries marks the PIN as blocked, and the activation
	 * end is reset to epoch 0.
	 */
	public static KeyStatus createWithPinBlocked(final KeyStatus keyStatus) {
		keyStatus.validateKeyStatusKnown();

		final ActivationStatus newActivationStatus = new ActivationStatus(
				keyStatus.activationStatus.isUsingPinValidation(),
				false,
				false,
				0,
				new Date(0)
		);

		return new KeyStatus(true,
		                     keyStatus.keyTimeValid,
		                     keyStatus.keyTimeOffset,
		                     keyStatus.validityStatus,
		                     newActivationStatus);
	}

	/**
	 * Creates a new instance of {@code KeyStatus} with the specified state.
	 */
	public static KeyStatus create(boolean keyTimeValid,
	                               long keyTimeOffset,
	                               boolean usingRevalidation,
	                               final Date validityStart,
	                               final Date validityEnd,
	                               boolean usingPinValidation,
	                               boolean pinSet,
	                               boolean temporaryPinSet,
	                               int numPinTriesLeft,
	                               final Date activationEnd) {

		final ValidityStatus newValidityStatus = new ValidityStatus(usingRevalidation, validityStart, validityEnd);
		final ActivationStatus newActivationStatus = new ActivationStatus(usingPinValidation, pinSet, temporaryPinSet,
		                                                                      numPinTriesLeft, activationEnd);

		// Instances built here are always known, so the sub-statuses are never null.
		return new KeyStatus(true, keyTimeValid, keyTimeOffset, newValidityStatus, newActivationStatus);
	}

	public boolean isKeyStatusKnown() {
		return keyStatusKnown;
	}

	public boolean isKeyTimeValid() {
		// keyTimeValid is ignored for an unknown status, so UNKNOWN always reports false.
		return keyStatusKnown && keyTimeValid;
	}

	/**
	 * Tells whether the validation period for this key is always in effect.
	 *
	 * @return {@code true} if the validation period for this key is always in effect, false otherwise.
	 */
	public boolean isAlwaysValid() {
		// The known check short-circuits before validityStatus is read, because UNKNOWN holds null
		// there.
		return keyStatusKnown && validityStatus.isAlwaysValid();
	}

	/**
	 * Tells whether the validation period for this key is never in effect.
	 *
	 * @return {@code true} if the validation period for this key is never in effect, {@code false} otherwise.
	 */
	public boolean isNeverValid() {
		return keyStatusKnown && validityStatus.isNeverValid();
	}

	/**
	 * Tells whether the key using revalidation.
	 *
	 * @return {@code true} if the key is using revalidation, {@code false} otherwise.
	 */
	public boolean isUsingRevalidation() {
		return keyStatusKnown && validityStatus.isUsingRevalidation();
	}

	/**
	 * Gets the key's validity start time.
	 * <p/>
	 * If the key's time is not valid, this operation will throw an IllegalStateException.
	 *
	 * @return The key's validity start time.
	 */
	public long getValidityStartTimeMillis() {
		validateKeyTimeValid();

		// Converts key time to phone time: key time = phone time + offset, so phone time = key
		// time - offset. For example, key start 10000 with offset 3000 gives 7000.
		return validityStatus.getValidityStartTimeMillis() - keyTimeOffset;
	}

	/**
	 * Gets the key's validity end time.
	 * <p/>
	 * If the key's time is not valid, this operation will throw an IllegalStateException.
	 *
	 * @return The key's validity end time.
	 */
	public long getValidityEndTimeMillis() {
		validateKeyTimeValid();

		return validityStatus.getValidityEndTimeMillis() - keyTimeOffset;
	}

	public boolean isUsingPinValidation() {
		return keyStatusKnown && activationStatus.isUsingPinValidation();
	}

	/**
	 * Tells whether the key has a PIN set, or not.
	 *
	 * @return {@code true} if the key has a PIN set, {@code false} otherwise.
	 */
	public boolean isPinSet() {
		// Reports false whenever PIN validation is off, whatever flag is stored.
		return isUsingPinValidation() && activationStatus.isPinSet();
	}

	/**
	 * Tells whether the key has a temporary PIN set and therefore requires a new PIN to be set.
	 *
	 * @return {@code true} if the key is in a state that requires PIN set, {@code false} otherwise.
	 */
	public boolean isNewPinNeeded() {
		return isUsingPinValidation() && activationStatus.isTemporaryPinSet();
	}

	/**
	 * Tells whether the PIN on the key is blocked.
	 *
	 * @return {@code true} if the PIN is blocked, {@code false} otherwise.
	 */
	public boolean isPinBlocked() {
		// Zero tries counts as blocked only while PIN validation is in use.
		return isUsingPinValidation() && activationStatus.getNumPinTriesLeft() == 0;
	}

	/**
	 * Gets the key's activation end time.
	 * <p/>
	 * If the key's time is not valid, this operation will throw an IllegalStateException.
	 *
	 * @return The key's activation end time.
	 */
	public long getActivationEndTimeMillis() {
		validateKeyTimeValid();

		return activationStatus.getActivationEndTimeMillis() - keyTimeOffset;
	}

	/**
	 * Returns the number of PIN tries left.
	 *
	 * @return The number of PIN tries left.
	 */
	public int getNumPinTriesLeft() {
		// Needs only a known status, not a valid key time, because the count is not a time value.
		validateKeyStatusKnown();

		return activationStatus.getNumPinTriesLeft();
	}

	private void validateKeyStatusKnown() {
		if (!keyStatusKnown) {
			throw new IllegalStateException("Trying to get key status when it is unknown.");
		}
	}

	private void validateKeyTimeValid() {
		// Also fails for an unknown status, because isKeyTimeValid includes the known check.
		if (!isKeyTimeValid()) {
			throw new IllegalStateException("Key time is invalid.");
		}
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) { return true; }
		if (o == null || getClass() != o.getClass()) { return false; }

		KeyStatus keyStatus = (KeyStatus) o;

		return new EqualsBuilder()
				.append(keyStatusKnown, keyStatus.keyStatusKnown)
				.append(keyTimeValid, keyStatus.keyTimeValid)
				.append(keyTimeOffset, keyStatus.keyTimeOffset)
				.append(validityStatus, keyStatus.validityStatus)
				.append(activationStatus, keyStatus.activationStatus)
				.isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder(17, 37)
				.append(keyStatusKnown)
				.append(keyTimeValid)
				.append(keyTimeOffset)
				.append(validityStatus)
				.append(activationStatus)
				.toHashCode();
	}

	@Override
	public String toString() {
		// An unknown status prints only a marker, since its sub-statuses are null.
		return keyStatusKnown ?
		       new ToStringBuilder(this)
				       .append("keyTimeValid", keyTimeValid)
				       .append("keyTimeOffset", keyTimeOffset)
				       .append("validityStatus", validityStatus)
				       .append("activationStatus", activationStatus)
				       .toString() :
		       new ToStringBuilder(this).append("UNKNOWN").toString();
	}

}
