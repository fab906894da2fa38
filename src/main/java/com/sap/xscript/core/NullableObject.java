package com.sap.xscript.core;

public abstract class NullableObject {
	/**
	 * The value itself; null is an UndefinedException (a null assertion).
	 */
	public static Object getValue(Object value) {
		if (value == null) {
			throw UndefinedException.withMessage("Unexpected null value.");
		}
		return value;
	}
	/**
	 * True if value is the same object as other (both null counts).
	 */
	public static boolean hasValue(Object value, Object other) {
		return value == other;
	}
	/**
	 * "null" for null, else the value's own toString.
	 */
	public static String toString(Object value) {
		return String.valueOf(value);
	}
}
