/*
 * Checks the text with isDigits before Long.parseLong, so that only plain signed digit strings are
 * range-tested. Whitespace, decimal points, exponents, null and empty text all give false.
 */
package com.sap.xscript.core;

/**
 * Tells whether a text is an integer literal (an optional sign and decimal digits) in a range.
 */
public abstract class NumberParser {
	public static boolean isByte(String s) {
		return NumberParser.inRange(s, Byte.MIN_VALUE, Byte.MAX_VALUE);
	}
	public static boolean isShort(String s) {
		return NumberParser.inRange(s, Short.MIN_VALUE, Short.MAX_VALUE);
	}
	public static boolean isInt(String s) {
		return NumberParser.inRange(s, Integer.MIN_VALUE, Integer.MAX_VALUE);
	}
	public static boolean isLong(String s) {
		return NumberParser.inRange(s, Long.MIN_VALUE, Long.MAX_VALUE);
	}
	private static boolean inRange(String s, long min, long max) {
		if (s == null || !NumberParser.isDigits(s)) {
			return false;
		}
		try {
			// A digit string too long for a long, such as twenty nines, throws here and is treated
			// as out of range.
			long v = Long.parseLong(s);
			return v >= min && v <= max;
		} catch (NumberFormatException e) {
			return false;
		}
	}
	private static boolean isDigits(String s) {
		int n = s.length();
		// A lone "+" or "-" leaves i equal to n and is rejected.
		int i = (n > 0 && (s.charAt(0) == '-' || s.charAt(0) == '+')) ? 1 : 0;
		if (i == n) {
			return false;
		}
		for (; i < n; i++) {
			char c = s.charAt(i);
			if (c < '0' || c > '9') {
				return false;
			}
		}
		return true;
	}
}
