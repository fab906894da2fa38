package com.sap.xscript.core;

/**
 * Wraps an exception that the code did not expect at that point.
 */
public class UnexpectedException extends RuntimeException {
	protected UnexpectedException(String message, Throwable cause) {
		super(message, cause);
	}
	public UnexpectedException() {
		super();
	}
	public static UnexpectedException withCause(RuntimeException cause) {
		return new UnexpectedException(cause == null ? null : cause.getMessage(), cause);
	}
}
