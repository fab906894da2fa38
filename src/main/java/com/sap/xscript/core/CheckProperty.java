package com.sap.xscript.core;

/**
 * Checks that a late-initialised property has been set before it is read.
 */
public abstract class CheckProperty {
	/**
	 * Returns the value, or throws UndefinedException naming the property when it is null.
	 */
	public static Object isDefined(Object self, String name, Object value) {
		if (value == null) {
			throw UndefinedException.withMessage(CharBuffer.join3("Property '", name, "' is undefined."));
		}
		return value;
	}
}
