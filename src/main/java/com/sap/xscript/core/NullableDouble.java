package com.sap.xscript.core;

public abstract class NullableDouble {
	/**
	 * The value itself; null is an UndefinedException (a null assertion).
	 */
	public static double getValue(Double value) {
		if (value == null) {
			throw UndefinedException.withMessage("Unexpected null value.");
		}
		return value.doubleValue();
	}
}
