/*
 * Converts between BigDecimal and the Java number types. The from methods go through exact values
 * or decimal text, and the to methods follow the narrowing rules of BigDecimal.
 */
package com.sap.xscript.core;

import java.math.BigDecimal;

/**
 * Conversions of decimals; to a narrower type the fraction is dropped and high bits are cut off,
 * as in a Java cast.
 */
public abstract class DecimalFunction {
	public static BigDecimal fromByte(byte value) {
		return BigDecimal.valueOf(value);
	}
	public static BigDecimal fromDouble(double value) {
		// Going through Double.toString makes 0.1 exactly 0.1 instead of the long binary
		// expansion; NaN or infinity make the constructor throw NumberFormatException.
		return new BigDecimal(Double.toString(value));
	}
	public static BigDecimal fromFloat(float value) {
		return new BigDecimal(Float.toString(value));
	}
	public static BigDecimal fromInt(int value) {
		return BigDecimal.valueOf(value);
	}
	public static BigDecimal fromLong(long value) {
		return BigDecimal.valueOf(value);
	}
	public static BigDecimal fromShort(short value) {
		return BigDecimal.valueOf(value);
	}
	public static byte toByte(BigDecimal value) {
		return value.byteValue();
	}
	public static double toDouble(BigDecimal value) {
		return value.doubleValue();
	}
	public static float toFloat(BigDecimal value) {
		return value.floatValue();
	}
	public static int toInt(BigDecimal value) {
		return value.intValue();
	}
	public static long toLong(BigDecimal value) {
		return value.longValue();
	}
	public static short toShort(BigDecimal value) {
		return value.shortValue();
	}
	public static String toString(BigDecimal value) {
		// toPlainString never uses an exponent, so 1E+3 prints as 1000.
		return value.toPlainString();
	}
}
