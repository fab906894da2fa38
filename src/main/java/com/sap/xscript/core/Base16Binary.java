package com.sap.xscript.core;

/**
 * Hexadecimal text of bytes: two upper-case digits a byte.
 */
public abstract class Base16Binary {
	public static String format(byte[] bytes) {
		CharBuffer buffer = new CharBuffer();
		for (int i = 0; i < bytes.length; i++) {
			buffer.add("0123456789ABCDEF".charAt((bytes[i] >> 4) & 15));
			buffer.add("0123456789ABCDEF".charAt(bytes[i] & 15));
		}
		return buffer.toString();
	}
	/**
	 * Value of a hex digit (either case), or -1.
	 */
	public static int getCharAsInt(char c) {
		return Character.digit(c, 16);
	}
	/**
	 * An odd length or a character that is no hex digit is a CastException.
	 */
	public static byte[] parse(String text) {
		int n = text.length();
		if (n % 2 != 0) {
			throw CastException.cannotCast(text, "binary");
		}
		byte[] bytes = new byte[n / 2];
		for (int i = 0; i < n; i += 2) {
			int hi = Base16Binary.getCharAsInt(text.charAt(i));
			int lo = Base16Binary.getCharAsInt(text.charAt(i + 1));
			if (hi == -1 || lo == -1) {
				throw CastException.cannotCast(text, "binary");
			}
			bytes[i / 2] = (byte)(hi * 16 + lo);
		}
		return bytes;
	}
}
