package com.sap.xscript.core;

public abstract class Assert {
	/**
	 * A false condition is an UnexpectedException naming the location.
	 */
	public static void isTrue(boolean condition, String location) {
		if (!condition) {
			throw UnexpectedException.withCause(new RuntimeException(CharBuffer.join2("Assertion failed at ", location)));
		}
	}
}
