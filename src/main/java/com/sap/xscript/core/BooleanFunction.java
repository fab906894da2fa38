/*
 * Spells a boolean as the lower-case words "true" or "false".
 */
package com.sap.xscript.core;

public abstract class BooleanFunction {
	public static String toString(boolean value) {
		return value ? "true" : "false";
	}
}
