package com.sap.xscript.core;

public abstract class ObjectFunction {
	/**
	 * "null" for null, otherwise the value's own toString.
	 */
	public static String toString(Object value) {
		return String.valueOf(value);
	}
}
