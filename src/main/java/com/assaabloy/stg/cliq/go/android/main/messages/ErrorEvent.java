/*
 * Immutable event that pairs a user-facing error message with an error code. Each constructor
 * takes one error source (a plain message, a BLE error, a USB error, or a server endpoint with its
 * HTTP response code). ErrorMessageGenerator supplies the message and ErrorCodeGenerator the code.
 */
package com.assaabloy.stg.cliq.go.android.main.messages;

import client.backend.HttpResponseCode;
import com.assaabloy.stg.cliq.go.android.backend.ServerEndpoint;
import com.assaabloy.stg.cliq.go.android.keyupdater.error.BleError;
import com.assaabloy.stg.cliq.go.android.keyupdater.error.ErrorCodeGenerator;
import com.assaabloy.stg.cliq.go.android.keyupdater.error.UsbError;

import org.apache.commons.lang3.Validate;

public class ErrorEvent {
	/**
	 * A plain-text event has no code, so getErrorCode returns this empty value rather than null.
	 */
	private static final String NO_VALUE = "";
	private final String errorMessage;
	private final String errorCode;

	/**
	 * Only the message is checked for null. The code is always NO_VALUE, so events built from
	 * equal strings are equal.
	 */
	public ErrorEvent(String errorMessage) {
		Validate.notNull(errorMessage);
		this.errorMessage = errorMessage;
		this.errorCode = NO_VALUE;
	}

	public ErrorEvent(BleError bleError) {
		Validate.notNull(bleError);
		this.errorMessage = ErrorMessageGenerator.getErrorMessage(bleError);
		this.errorCode = ErrorCodeGenerator.getErrorCode(bleError);
	}

	public ErrorEvent(UsbError usbError) {
		Validate.notNull(usbError);
		this.errorMessage = ErrorMessageGenerator.getErrorMessage(usbError);
		this.errorCode = ErrorCodeGenerator.getErrorCode(usbError);
	}

	public ErrorEvent(ServerEndpoint serverEndpoint, HttpResponseCode httpResponseCode) {
		Validate.notNull(serverEndpoint);
		Validate.notNull(httpResponseCode);
		this.errorMessage = ErrorMessageGenerator.getErrorMessage(serverEndpoint, httpResponseCode);
		this.errorCode = ErrorCodeGenerator.getErrorCode(serverEndpoint, httpResponseCode);
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getErrorCode() {
		return errorCode;
	}

	/**
	 * Both fields are compared with equals directly, so this relies on neither being null. The
	 * plain-message constructor guarantees that; the other constructors rely on the generators
	 * returning non-null strings.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if ((o == null) || (getClass() != o.getClass())) return false;

		ErrorEvent that = (ErrorEvent) o;

		return errorMessage.equals(that.errorMessage) && errorCode.equals(that.errorCode);

	}

	@Override
	public int hashCode() {
		// The combining step is 31 * message hash + code hash. For example, message hash 2 and
		// code hash 0 give 62.
		int result = errorMessage.hashCode();
		result = 31 * result + errorCode.hashCode();
		return result;
	}
}
