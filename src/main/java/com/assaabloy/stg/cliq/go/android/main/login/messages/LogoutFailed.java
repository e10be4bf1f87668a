/*
 * Serializable message reporting that logout failed, carrying the error code of the failure.
 */
package com.assaabloy.stg.cliq.go.android.main.login.messages;

import com.assaabloy.stg.cliq.go.android.dataprovider.ErrorCode;

import java.io.Serializable;

public class LogoutFailed implements Serializable {
	private static final long serialVersionUID = 6297075271734984402L;
	private final ErrorCode errorCode;
	
	/**
	 * No null check is made, so errorCode may be null.
	 */
	public LogoutFailed(ErrorCode errorCode) {
		this.errorCode = errorCode;
	}

	public ErrorCode getErrorCode() {
		return errorCode;
	}
}
