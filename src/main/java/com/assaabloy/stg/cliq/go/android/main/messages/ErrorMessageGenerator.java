/*
 * Turns error sources into localized message strings from the app's resources, fetched through
 * ContextProvider. BLE and USB errors always yield the generic unknown-error text. Server errors
 * are chosen first by endpoint, then by HTTP response code.
 */
package com.assaabloy.stg.cliq.go.android.main.messages;

import com.assaabloy.stg.cliq.android.common.util.ContextProvider;
import com.assaabloy.stg.cliq.go.android.R;
import client.backend.HttpResponseCode;
import com.assaabloy.stg.cliq.go.android.backend.ServerEndpoint;
import com.assaabloy.stg.cliq.go.android.keyupdater.error.BleError;
import com.assaabloy.stg.cliq.go.android.keyupdater.error.UsbError;

public final class ErrorMessageGenerator {
	private ErrorMessageGenerator() {}

	/**
	 * The argument is not inspected, so every BLE error gets the same text.
	 */
	public static String getErrorMessage(BleError bleError) {
		return getString(R.string.generic_error_unknown);
	}

	public static String getErrorMessage(UsbError usbError) {
		return getString(R.string.generic_error_unknown);
	}

	/**
	 * A switch on a null enum throws NullPointerException. ErrorEvent validates its arguments
	 * first, but direct callers must do the same.
	 */
	public static String getErrorMessage(ServerEndpoint serverEndpoint, HttpResponseCode httpResponseCode) {
		String errorMessage;

		switch (serverEndpoint) {
			case URL_LOOKUP:
				errorMessage = getDirectoryServiceErrorMessage(httpResponseCode);
				break;

			case REMOTE:
				errorMessage = getRemoteErrorMessage(httpResponseCode);
				break;

			default:
				errorMessage = getUnknownEndpointErrorMessage();
				break;
		}

		return errorMessage;
	}

	/**
	 * NOT_FOUND is mapped only for URL_LOOKUP. There it means the requested system does not exist,
	 * so (URL_LOOKUP, NOT_FOUND) gives login_error_system_not_found, while (REMOTE, NOT_FOUND)
	 * falls to the unknown-error text.
	 */
	private static String getDirectoryServiceErrorMessage(HttpResponseCode httpResponseCode) {
		String errorMessage;

		switch (httpResponseCode) {
			case NOT_FOUND:
				errorMessage = getString(R.string.login_error_system_not_found);
				break;

			case UNKNOWN_HOST:
				errorMessage = getString(R.string.generic_error_network);
				break;

			case SSL_HANDSHAKE:
				errorMessage = getString(R.string.generic_error_network);
				break;

			default:
				errorMessage = getString(R.string.generic_error_unknown);
				break;
		}

		return errorMessage;
	}

	/**
	 * COMMON_KEY_ERROR from the remote endpoint is shown with the BLE communication error text.
	 * Connectivity failures share the network text with the lookup endpoint.
	 */
	private static String getRemoteErrorMessage(HttpResponseCode httpResponseCode) {
		String errorMessage;

		switch (httpResponseCode) {
			case UNKNOWN_HOST:
				errorMessage = getString(R.string.generic_error_network);
				break;

			case SSL_HANDSHAKE:
				errorMessage = getString(R.string.generic_error_network);
				break;

			case COMMON_KEY_ERROR:
				errorMessage = getString(R.string.com_ble_error_communication);
				break;

			default:
				errorMessage = getString(R.string.generic_error_unknown);
				break;
		}

		return errorMessage;
	}

	private static String getUnknownEndpointErrorMessage() {
		return getString(R.string.generic_error_unknown);
	}

	private static String getString(int resId) {
		return ContextProvider.getString(resId);
	}
}
