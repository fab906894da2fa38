/*
 * Holds a 128-bit identifier as two longs, the first eight bytes in high_ and the last eight in
 * low_, both big-endian. fromBinary and toBinary convert to and from 16-byte arrays, fromString
 * and toString36 handle the hyphenated hex text, and equality compares both halves.
 */
package com.sap.xscript.core;

/**
 * A 128-bit globally unique identifier.
 */
public class GUID {
	private long high_;
	private long low_;
	private GUID() {
	}
	public static GUID fromBinary(byte[] bytes) {
		if (bytes.length != 16) {
			throw CastException.cannotCast(bytes, "com.sap.xscript.core.GUID");
		}
		GUID g = new GUID();
		for (int i = 0; i < 8; i++) {
			// Shifting left by 8 and or-ing builds each half big-endian; & 0xff stops sign
			// extension, so byte -1 adds 0xff, not all ones.
			g.high_ = (g.high_ << 8) | (bytes[i] & 0xff);
			g.low_ = (g.low_ << 8) | (bytes[i + 8] & 0xff);
		}
		return g;
	}
	/**
	 * The GUID of 8-4-4-4-12 hex digits, or null if the text is not one.
	 */
	public static GUID fromString(String text) {
		if (text == null || !text.matches("[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}")) {
			return null;
		}
		return GUID.fromBinary(Base16Binary.parse(text.replace("-", "")));
	}
	public byte[] toBinary() {
		byte[] bytes = new byte[16];
		for (int i = 0; i < 8; i++) {
			// Unsigned shift takes the bytes from the top: i=0 shifts 56 bits for the highest
			// byte, i=7 shifts none.
			bytes[i] = (byte)(this.high_ >>> (56 - 8 * i));
			bytes[i + 8] = (byte)(this.low_ >>> (56 - 8 * i));
		}
		return bytes;
	}
	/**
	 * The 36-character form: lower-case hex digits in groups 8-4-4-4-12.
	 */
	public String toString36() {
		String hex = Base16Binary.format(this.toBinary()).toLowerCase(java.util.Locale.ROOT);
		return CharBuffer.join9(hex.substring(0, 8), "-", hex.substring(8, 12), "-", hex.substring(12, 16), "-", hex.substring(16, 20), "-", hex.substring(20));
	}
	@Override
	public boolean equals(Object other) {
		return (other instanceof GUID) && ((GUID)other).high_ == this.high_ && ((GUID)other).low_ == this.low_;
	}
	@Override
	public int hashCode() {
		return (int)(this.high_ ^ (this.high_ >>> 32) ^ this.low_ ^ (this.low_ >>> 32));
	}
	@Override
	public String toString() {
		return this.toString36();
	}
}
