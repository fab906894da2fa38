/*
 * Formats a long as decimal text, with a leading minus when negative.
 */
package com.sap.xscript.core;

public abstract class LongFunction {
	public static String toString(long value) {
		return Long.toString(value);
	}
}
