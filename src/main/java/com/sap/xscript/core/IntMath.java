/*
 * Returns the smaller of two ints, or b when they are equal.
 */
package com.sap.xscript.core;

public abstract class IntMath {
	public static int min(int a, int b) {
		return (a < b) ? a : b;
	}
}
