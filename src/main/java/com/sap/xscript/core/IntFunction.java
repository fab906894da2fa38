/*
 * Formats an int as decimal text, with a leading minus when negative.
 */
package com.sap.xscript.core;

public abstract class IntFunction {
	public static String toString(int value) {
		return Integer.toString(value);
	}
}
