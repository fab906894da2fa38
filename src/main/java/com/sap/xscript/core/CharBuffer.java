/*
 * Collects characters and strings in one StringBuilder that add and append grow and toString reads
 * out. The static joins concatenate a fixed count of strings directly, without a buffer.
 */
package com.sap.xscript.core;

/**
 * Growable character buffer, with static joins of two to nine strings.
 */
public class CharBuffer {
	/**
	 * Private and never handed out; getLength counts UTF-16 units, so a surrogate pair counts as
	 * two.
	 */
	private StringBuilder buffer_ = new StringBuilder();
	public CharBuffer() {
	}
	public void add(char c) {
		this.buffer_.append(c);
	}
	public void append(String text) {
		this.buffer_.append(text);
	}
	public int getLength() {
		return this.buffer_.length();
	}
	/**
	 * Java concatenation writes a null argument as the text "null", so join2(null, "x") gives
	 * "nullx"; the same holds for every join.
	 */
	public static String join2(String a, String b) {
		return a + b;
	}
	public static String join3(String a, String b, String c) {
		return a + b + c;
	}
	public static String join4(String a, String b, String c, String d) {
		return a + b + c + d;
	}
	public static String join5(String a, String b, String c, String d, String e) {
		return a + b + c + d + e;
	}
	public static String join6(String a, String b, String c, String d, String e, String f) {
		return a + b + c + d + e + f;
	}
	public static String join7(String a, String b, String c, String d, String e, String f, String g) {
		return a + b + c + d + e + f + g;
	}
	public static String join8(String a, String b, String c, String d, String e, String f, String g, String h) {
		return a + b + c + d + e + f + g + h;
	}
	public static String join9(String a, String b, String c, String d, String e, String f, String g, String h, String i) {
		return a + b + c + d + e + f + g + h + i;
	}
	@Override
	public String toString() {
		return this.buffer_.toString();
	}
}
