package com.sap.xscript.core;

/**
 * Base64 text of bytes (RFC 4648), in the standard or the URL-safe alphabet.
 */
public abstract class Base64Binary {
	private static final String STANDARD = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";
	private static final String URL_SAFE = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
	/**
	 * The text of the bytes; with pad, '=' fills the last group to four characters; urlSafe uses
	 * '-' and '_' for '+' and '/'.
	 */
	public static String formatPadSafe(byte[] bytes, boolean pad, boolean urlSafe) {
		String alphabet = urlSafe ? Base64Binary.URL_SAFE : Base64Binary.STANDARD;
		CharBuffer out = new CharBuffer();
		for (int i = 0; i < bytes.length; i += 3) {
			int n = Math.min(3, bytes.length - i);
			int group = (bytes[i] & 0xff) << 16;
			if (n > 1) {
				group |= (bytes[i + 1] & 0xff) << 8;
			}
			if (n > 2) {
				group |= bytes[i + 2] & 0xff;
			}
			for (int k = 0; k < 4; k++) {
				if (k <= n) {
					out.add(alphabet.charAt((group >> (18 - 6 * k)) & 63));
				} else if (pad) {
					out.add('=');
				}
			}
		}
		return out.toString();
	}
	/**
	 * Reads either alphabet, with or without padding; any other character, or a length that no
	 * byte count gives, is a CastException.
	 */
	public static byte[] parse(String text) {
		String s = text;
		while (s.endsWith("=")) {
			s = s.substring(0, s.length() - 1);
		}
		if (s.length() % 4 == 1 || text.length() - s.length() > 2) {
			throw CastException.cannotCast(text, "binary");
		}
		byte[] bytes = new byte[s.length() * 3 / 4];
		int bits = 0;
		int count = 0;
		int j = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			int v = Base64Binary.STANDARD.indexOf(c);
			if (v == -1) {
				v = Base64Binary.URL_SAFE.indexOf(c);
			}
			if (v == -1) {
				throw CastException.cannotCast(text, "binary");
			}
			bits = (bits << 6) | v;
			count += 6;
			if (count >= 8) {
				count -= 8;
				bytes[j++] = (byte)(bits >> count);
			}
		}
		return bytes;
	}
}
