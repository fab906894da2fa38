package com.sap.xscript.core;

public abstract class NullableString {
	/**
	 * The value itself; null is an UndefinedException (a null assertion).
	 */
	public static String getValue(String value) {
		return (String)NullableObject.getValue(value);
	}
	/**
	 * True if both are null or both hold equal text.
	 */
	public static boolean hasValue(String value, String other) {
		return (value == null) ? other == null : value.equals(other);
	}
}
