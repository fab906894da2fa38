/*
 * Returns the map, or a new StringMap for each null argument.
 */
package com.sap.xscript.data;

abstract class Default_new_StringMap {
	public static StringMap ifNull(StringMap value) {
		return (value == null) ? new StringMap() : value;
	}
}
