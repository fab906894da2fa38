package com.sap.xscript.core;

public abstract class CharFunction {
	public static boolean isDigit(char c) {
		return c >= '0' && c <= '9';
	}
	public static boolean isHexDigit(char c) {
		return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
	}
	public static String toString(char c) {
		return String.valueOf(c);
	}
	/**
	 * The code point as U+ and four or more upper-case hex digits, such as "U+0041".
	 */
	public static String unicodePlus(char c) {
		String hex = Integer.toHexString(c).toUpperCase(java.util.Locale.ROOT);
		while (hex.length() < 4) {
			hex = CharBuffer.join2("0", hex);
		}
		return CharBuffer.join2("U+", hex);
	}
}
