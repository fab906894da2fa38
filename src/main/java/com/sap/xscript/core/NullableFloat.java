package com.sap.xscript.core;

public abstract class NullableFloat {
	/**
	 * The value itself; null is an UndefinedException (a null assertion).
	 */
	public static float getValue(Float value) {
		if (value == null) {
			throw UndefinedException.withMessage("Unexpected null value.");
		}
		return value.floatValue();
	}
}
