package com.sap.xscript.core;

/**
 * Marks a value or a caught error as deliberately unused.
 */
public abstract class Ignore {
	public static void valueOf_any(Object value) {
	}
	public static void valueOf_error(RuntimeException error) {
	}
}
