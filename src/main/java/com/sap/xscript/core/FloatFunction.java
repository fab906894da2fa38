package com.sap.xscript.core;

public abstract class FloatFunction {
	public static boolean isInfinite(float value) {
		return Float.isInfinite(value);
	}
	public static boolean isNaN(float value) {
		return Float.isNaN(value);
	}
	/**
	 * XML Schema style: "NaN", "INF" and "-INF" for the special values.
	 */
	public static String toString(float value) {
		if (Float.isNaN(value)) {
			return "NaN";
		} else if (Float.isInfinite(value)) {
			return (value > 0) ? "INF" : "-INF";
		}
		return Float.toString(value);
	}
}
