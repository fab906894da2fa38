package com.sap.xscript.core;

public abstract class NullableInt {
	/**
	 * The value itself; null is an UndefinedException (a null assertion).
	 */
	public static int getValue(Integer value) {
		if (value == null) {
			throw UndefinedException.withMessage("Unexpected null value.");
		}
		return value.intValue();
	}
	/**
	 * "null" for null, else the number.
	 */
	public static String toString(Integer value) {
		return (value == null) ? "null" : value.toString();
	}
}
