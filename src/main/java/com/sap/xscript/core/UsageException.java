package com.sap.xscript.core;

/**
 * Thrown when an API is used in a way that it does not allow.
 */
public class UsageException extends RuntimeException {
	protected UsageException(String message, Throwable cause) {
		super(message, cause);
	}
	public UsageException() {
		super();
	}
	public static UsageException withMessage(String message) {
		return new UsageException(message, null);
	}
}
