package com.sap.xscript.core;

public abstract class Assert {
	/**
	 * Throws UnexpectedException naming the location when the condition does not hold.
	 */
	public static void isTrue(boolean condition, String location) {
		if (!condition) {
			throw new UnexpectedException(CharBuffer.join2("Assertion failed: ", location), null);
		}
	}
}
