package com.sap.xscript.core;

/**
 * Marks a value (or an exception) that the code deliberately does not use.
 */
public abstract class Ignore {
	public static void valueOf_any(Object value) {
	}
	public static void valueOf_error(RuntimeException error) {
	}
}
