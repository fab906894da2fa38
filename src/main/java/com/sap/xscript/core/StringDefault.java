/*
 * Turns a null string into the empty string and leaves other strings unchanged.
 */
package com.sap.xscript.core;

public abstract class StringDefault {
	public static String emptyIfNull(String value) {
		return (value == null) ? "" : value;
	}
}
