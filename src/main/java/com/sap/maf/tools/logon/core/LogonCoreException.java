package com.sap.maf.tools.logon.core;

/**
 * Error of the logon core. The code is a vault error code ("4" wrong passcode, "50" to "56" a
 * passcode that breaks the policy, "57" an expired passcode), an HTTP status of the registration
 * server, or one of the codes of {@link LogonCore}.
 */
public class LogonCoreException extends Exception {

	private static final long serialVersionUID = 1L;

	private final String errorCode;

	public LogonCoreException(String errorCode, String message) {
		super(message);
		this.errorCode = errorCode;
	}

	public LogonCoreException(String errorCode, String message, Throwable cause) {
		super(message, cause);
		this.errorCode = errorCode;
	}

	public String getErrorCode() {
		return errorCode;
	}
}
