/*
 * Unboxes an Integer, using the given default when it is null.
 */
package com.sap.xscript.core;

public abstract class IntDefault {
	public static int ifNull(Integer value, int defaultValue) {
		return (value == null) ? defaultValue : value.intValue();
	}
}
