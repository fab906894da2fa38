/*
 * Returns the list, or the shared ExpandItemList.empty in place of null.
 */
package com.sap.xscript.data;

abstract class Default_empty_ExpandItemList {
	public static ExpandItemList ifNull(ExpandItemList value) {
		return (value == null) ? ExpandItemList.empty : value;
	}
}
