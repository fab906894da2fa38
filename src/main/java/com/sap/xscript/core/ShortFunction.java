/*
 * Formats a short as decimal text, with a leading minus when negative.
 */
package com.sap.xscript.core;

public abstract class ShortFunction {
	public static String toString(short value) {
		return Short.toString(value);
	}
}
