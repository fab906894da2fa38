package com.sap.xscript.core;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * String helpers. Positions out of range are clipped, and slice counts a negative position from
 * the end, so slice(s, 0, -1) drops the last character.
 */
public abstract class StringFunction {
	/**
	 * Text after the first occurrence of find, or "" when find does not occur.
	 */
	public static String afterFirst(String s, String find) {
		int i = s.indexOf(find);
		return (i == -1) ? "" : s.substring(i + find.length());
	}
	public static String afterLast(String s, String find) {
		int i = s.lastIndexOf(find);
		return (i == -1) ? "" : s.substring(i + find.length());
	}
	/**
	 * Text before the first occurrence of find, or the whole text when find does not occur.
	 */
	public static String beforeFirst(String s, String find) {
		int i = s.indexOf(find);
		return (i == -1) ? s : s.substring(0, i);
	}
	public static String beforeLast(String s, String find) {
		int i = s.lastIndexOf(find);
		return (i == -1) ? s : s.substring(0, i);
	}
	public static boolean endsWith(String s, String suffix) {
		return s.endsWith(suffix);
	}
	public static boolean includes(String s, String find) {
		return s.indexOf(find) != -1;
	}
	/**
	 * True if s holds any one of the characters in chars.
	 */
	public static boolean includesAny(String s, String chars) {
		for (int i = 0; i < chars.length(); i++) {
			if (s.indexOf(chars.charAt(i)) != -1) {
				return true;
			}
		}
		return false;
	}
	public static boolean includesChar(String s, char c) {
		return s.indexOf(c) != -1;
	}
	public static int indexOf(String s, String find) {
		return s.indexOf(find);
	}
	public static int indexOf(String s, String find, int start) {
		return s.indexOf(find, start);
	}
	public static int indexOfChar(String s, char c) {
		return s.indexOf(c);
	}
	public static int lastIndexOf(String s, String find) {
		return s.lastIndexOf(find);
	}
	/**
	 * Decodes %XX escapes (as UTF-8 bytes). A '%' without two hex digits stays as it is.
	 */
	public static String percentDecode(String s) {
		if (s.indexOf('%') == -1) {
			return s;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream(s.length());
		int n = s.length();
		for (int i = 0; i < n; i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < n && StringFunction.hexValue(s.charAt(i + 1)) != -1 && StringFunction.hexValue(s.charAt(i + 2)) != -1) {
				bytes.write(StringFunction.hexValue(s.charAt(i + 1)) * 16 + StringFunction.hexValue(s.charAt(i + 2)));
				i += 2;
			} else {
				byte[] b = StringFunction.utf8(String.valueOf(c));
				if (Character.isHighSurrogate(c) && i + 1 < n) {
					b = StringFunction.utf8(s.substring(i, i + 2));
					i++;
				}
				bytes.write(b, 0, b.length);
			}
		}
		try {
			return bytes.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw UnexpectedException.withCause(new RuntimeException(e));
		}
	}
	/**
	 * Encodes every character except ASCII letters, digits and "-._~" as %XX of its UTF-8 bytes.
	 */
	public static String percentEncode(String s) {
		CharBuffer buffer = new CharBuffer();
		byte[] bytes = StringFunction.utf8(s);
		for (int i = 0; i < bytes.length; i++) {
			int b = bytes[i] & 0xff;
			char c = (char)b;
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || c == '.' || c == '_' || c == '~') {
				buffer.add(c);
			} else {
				buffer.add('%');
				buffer.add("0123456789ABCDEF".charAt(b >> 4));
				buffer.add("0123456789ABCDEF".charAt(b & 15));
			}
		}
		return buffer.toString();
	}
	/**
	 * One form for percent-encoded text: an escape of a letter, digit or "-._~" is decoded, and
	 * the hex digits of the other escapes are upper case ("%2c" gives "%2C"). The rest stays.
	 */
	public static String percentNormal(String s) {
		if (s.indexOf('%') == -1) {
			return s;
		}
		CharBuffer buffer = new CharBuffer();
		int n = s.length();
		for (int i = 0; i < n; i++) {
			char c = s.charAt(i);
			if (c == '%' && i + 2 < n && StringFunction.hexValue(s.charAt(i + 1)) != -1 && StringFunction.hexValue(s.charAt(i + 2)) != -1) {
				char d = (char)(StringFunction.hexValue(s.charAt(i + 1)) * 16 + StringFunction.hexValue(s.charAt(i + 2)));
				if ((d >= 'A' && d <= 'Z') || (d >= 'a' && d <= 'z') || (d >= '0' && d <= '9') || d == '-' || d == '.' || d == '_' || d == '~') {
					buffer.add(d);
				} else {
					buffer.add('%');
					buffer.add(Character.toUpperCase(s.charAt(i + 1)));
					buffer.add(Character.toUpperCase(s.charAt(i + 2)));
				}
				i += 2;
			} else {
				buffer.add(c);
			}
		}
		return buffer.toString();
	}
	public static String removeSuffix(String s, String suffix) {
		return s.endsWith(suffix) ? s.substring(0, s.length() - suffix.length()) : s;
	}
	public static String replaceAll(String s, String find, String replace) {
		return s.replace(find, replace);
	}
	public static String slice(String s, int start) {
		return StringFunction.slice(s, start, Integer.MAX_VALUE);
	}
	public static String slice(String s, int start, int end) {
		int n = s.length();
		int from = (start < 0) ? Math.max(0, n + start) : Math.min(start, n);
		int to = (end < 0) ? Math.max(0, n + end) : Math.min(end, n);
		return (from < to) ? s.substring(from, to) : "";
	}
	public static boolean startsWith(String s, String prefix) {
		return s.startsWith(prefix);
	}
	public static boolean startsWith(String s, String prefix, int start) {
		return s.startsWith(prefix, start);
	}
	public static String substring(String s, int start) {
		return StringFunction.substring(s, start, s.length());
	}
	/**
	 * Positions are clipped to [0, length]; the smaller one is the start.
	 */
	public static String substring(String s, int start, int end) {
		int n = s.length();
		int a = Math.max(0, Math.min(start, n));
		int b = Math.max(0, Math.min(end, n));
		return (a <= b) ? s.substring(a, b) : s.substring(b, a);
	}
	/**
	 * The single character of s; any other length is a CastException.
	 */
	public static char toChar(String s) {
		if (s.length() != 1) {
			throw CastException.cannotCast(s, "char");
		}
		return s.charAt(0);
	}
	public static String toLowerCase(String s) {
		return s.toLowerCase(java.util.Locale.ROOT);
	}
	public static String trim(String s) {
		return s.trim();
	}
	/**
	 * The items of the text that are separated by commas outside parentheses.
	 */
	public static ArrayList<String> splitTopLevel(String text) {
		ArrayList<String> items = new ArrayList<String>();
		int depth = 0;
		int start = 0;
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c == '(') {
				depth++;
			} else if (c == ')') {
				depth--;
			} else if (c == ',' && depth == 0) {
				items.add(text.substring(start, i));
				start = i + 1;
			}
		}
		if (text.trim().length() != 0) {
			items.add(text.substring(start));
		}
		return items;
	}
	private static int hexValue(char c) {
		return Character.digit(c, 16);
	}
	private static byte[] utf8(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw UnexpectedException.withCause(new RuntimeException(e));
		}
	}
}
