package com.sap.xscript.core;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Conversions of arbitrary-precision integers; to a narrower type high bits are cut off, and from
 * a float or double the fraction is dropped, as in a Java cast.
 */
public abstract class IntegerFunction {
	public static BigInteger fromByte(byte value) {
		return BigInteger.valueOf(value);
	}
	public static BigInteger fromDouble(double value) {
		return new BigDecimal(value).toBigInteger();
	}
	public static BigInteger fromFloat(float value) {
		return new BigDecimal(value).toBigInteger();
	}
	public static BigInteger fromInt(int value) {
		return BigInteger.valueOf(value);
	}
	public static BigInteger fromLong(long value) {
		return BigInteger.valueOf(value);
	}
	public static BigInteger fromShort(short value) {
		return BigInteger.valueOf(value);
	}
	public static byte toByte(BigInteger value) {
		return value.byteValue();
	}
	public static double toDouble(BigInteger value) {
		return value.doubleValue();
	}
	public static float toFloat(BigInteger value) {
		return value.floatValue();
	}
	public static int toInt(BigInteger value) {
		return value.intValue();
	}
	public static long toLong(BigInteger value) {
		return value.longValue();
	}
	public static short toShort(BigInteger value) {
		return value.shortValue();
	}
	public static String toString(BigInteger value) {
		return value.toString();
	}
}
