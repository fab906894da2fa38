package com.sap.xscript.data;

import com.sap.xscript.core.CharBuffer;

/**
 * Thrown when a query or a value in it cannot be parsed, formatted or converted.
 */
public class DataQueryException extends DataFormatException {
	protected DataQueryException(String message, Throwable cause) {
		super(message, cause);
	}
	public DataQueryException() {
		super();
	}
	/**
	 * Builds "Cannot parse value '<value>' as type '<type>'.".
	 */
	public static DataQueryException cannotParse(String value, String type) {
		return DataQueryException.withMessage(CharBuffer.join5("Cannot parse value '", value, "' as type '", type, "'."));
	}
	public static DataQueryException withCause(RuntimeException cause) {
		DataQueryException exception = new DataQueryException(null, cause);
		exception.setCause(cause);
		return exception;
	}
	public static DataQueryException withMessage(String message) {
		DataQueryException exception = new DataQueryException(message, null);
		exception.setMessage(message);
		return exception;
	}
}
