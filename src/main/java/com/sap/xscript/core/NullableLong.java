package com.sap.xscript.core;

public abstract class NullableLong {
	/**
	 * The value itself; null is an UndefinedException (a null assertion).
	 */
	public static long getValue(Long value) {
		if (value == null) {
			throw UndefinedException.withMessage("Unexpected null value.");
		}
		return value.longValue();
	}
}
