package com.sap.xscript.core;

public abstract class NullableInt {
	/**
	 * The value itself; null is an UndefinedException (a null assertion).
	 */
	public static int getValue(Integer value) {
		return ((Integer)NullableObject.getValue(value)).intValue();
	}
	/**
	 * The decimal text, or "null".
	 */
	public static String toString(Integer value) {
		return (value == null) ? "null" : Integer.toString(value.intValue());
	}
}
