package com.sap.xscript.core;

public abstract class DoubleFunction {
	public static boolean isInfinite(double value) {
		return Double.isInfinite(value);
	}
	public static boolean isNaN(double value) {
		return Double.isNaN(value);
	}
	/**
	 * XML Schema style: "NaN", "INF" and "-INF" for the special values.
	 */
	public static String toString(double value) {
		if (Double.isNaN(value)) {
			return "NaN";
		} else if (Double.isInfinite(value)) {
			return (value > 0) ? "INF" : "-INF";
		}
		return Double.toString(value);
	}
}
