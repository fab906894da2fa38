package com.sap.xscript.core;

public abstract class NullableLong {
	/**
	 * The value itself; null is an UndefinedException (a null assertion).
	 */
	public static long getValue(Long value) {
		return ((Long)NullableObject.getValue(value)).longValue();
	}
}
