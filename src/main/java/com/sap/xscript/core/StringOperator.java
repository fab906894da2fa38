/*
 * Compares strings by content; two nulls are equal, and null never equals a non-null string.
 */
package com.sap.xscript.core;

public abstract class StringOperator {
	public static boolean equal(String a, String b) {
		return (a == null) ? (b == null) : a.equals(b);
	}
	public static boolean notEqual(String a, String b) {
		return !StringOperator.equal(a, b);
	}
}
