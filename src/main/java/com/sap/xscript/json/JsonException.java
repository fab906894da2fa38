package com.sap.xscript.json;

import com.sap.xscript.core.CharBuffer;
import com.sap.xscript.core.StringFunction;
import com.sap.xscript.data.DataFormatException;

/**
 * Exception thrown by Json readers
 * 
 */
public class JsonException extends DataFormatException {
	protected JsonException(String message,Throwable cause) {
		super(message,cause);
	}

	/**
	 * Creates a {@code JsonException} with default message
	 */
	public JsonException() {
		super();
	}

	/**
	 * Builds "Cannot parse value '<value>' as type '<type>'.". When the type starts with "integer"
	 * and the value contains '.', a hint about Edm.Decimal definitions with zero scale is
	 * appended. For example, ("1.5", "integer") gets the hint and ("abc", "integer") does not.
	 */
	public static JsonException cannotParse(String value, String type) {
		String explain = "";
        if (StringFunction.startsWith(type, "integer") && StringFunction.includes(value, ".")) {
			explain = CharBuffer.join3(
	            " Please check the OData service metadata for definitions (e.g. Property, Parameter or ReturnType)"
				+ " with Type=\"Edm.Decimal\" and Scale=\"0\"",
	            " (or unspecified scale, which defaults to zero). For decimal-typed definitions with zero scale, data values with a decimal point are not valid.",
	            " Most likely, this exception is due to incorrect service metadata. Please report this issue to the service developer."
	       );
        }

        return JsonException.withMessage(CharBuffer.join6("Cannot parse value '", value, "' as type '", type, "'.", explain));
	}

	/**
	 * Creates a {@code JsonException} and saves a reference to the cause
	 * 
	 * @param cause cause (need not be checked)
	 * @return a {@code JsonException} exception object
	 */
	public static JsonException withCause(RuntimeException cause) {
		return newWithCause(cause);
	}

	/**
	 * Create a {@code JsonException} with the specified message
	 * 
	 * @param message error message
	 * @return a {@code JsonException} exception object
	 */
	public static JsonException withMessage(String message) {
		return newWithMessage(message);
	}

	/**
	 * Create a {@code JsonException}
	 * 
	 * @param cause cause (need not be checked)
	 * @return a {@code JsonException} exception object
	 */
	private static JsonException newWithCause(RuntimeException cause) {
		// The message stays null. The cause goes both to the constructor and to setCause.
		JsonException exception = new JsonException(null, cause);
		exception.setCause(cause);
		return exception;
	}

	/**
	 * Create a {@code JsonException}
	 * 
	 * @param message error message
	 * @return a {@code JsonException} exception object
	 */
	private static JsonException newWithMessage(String message) {
		// The cause stays null. The message goes both to the constructor and to setMessage.
		JsonException exception = new JsonException(message, null);
		exception.setMessage(message);
		return exception;
	}
}
