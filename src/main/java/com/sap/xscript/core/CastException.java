package com.sap.xscript.core;

/**
 * Thrown when a value does not have the type that a cast asks for.
 */
public class CastException extends RuntimeException {
	protected CastException(String message, Throwable cause) {
		super(message, cause);
	}
	public CastException() {
		super();
	}
	/**
	 * Builds "Cannot cast value of type '<class>' to '<type>'." ("null" for a null value).
	 */
	public static CastException cannotCast(Object value, String typeName) {
		String actual = (value == null) ? "null" : value.getClass().getName();
		return CastException.withMessage(CharBuffer.join5("Cannot cast value of type '", actual, "' to '", typeName, "'."));
	}
	public static CastException withMessage(String message) {
		return new CastException(message, null);
	}
}
