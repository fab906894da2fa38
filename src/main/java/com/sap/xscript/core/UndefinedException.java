package com.sap.xscript.core;

/**
 * Thrown when a value that must be defined is undefined (null).
 */
public class UndefinedException extends RuntimeException {
	protected UndefinedException(String message, Throwable cause) {
		super(message, cause);
	}
	public UndefinedException() {
		super();
	}
	public static UndefinedException withMessage(String message) {
		return new UndefinedException(message, null);
	}
}
