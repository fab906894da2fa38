/*
 * Formats a byte as signed decimal text, such as "-128".
 */
package com.sap.xscript.core;

public abstract class ByteFunction {
	public static String toString(byte value) {
		return Byte.toString(value);
	}
}
