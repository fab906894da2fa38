package com.sap.xscript.core;

public abstract class NullableString {
	/**
	 * The value itself; null is an UndefinedException (a null assertion).
	 */
	public static String getValue(String value) {
		if (value == null) {
			throw UndefinedException.withMessage("Unexpected null value.");
		}
		return value;
	}
	/**
	 * True if value is not null and equals other.
	 */
	public static boolean hasValue(String value, String other) {
		return value != null && value.equals(other);
	}
}
