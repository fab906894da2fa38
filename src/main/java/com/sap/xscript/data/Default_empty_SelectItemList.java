/*
 * Returns the list, or the shared SelectItemList.empty in place of null.
 */
package com.sap.xscript.data;

abstract class Default_empty_SelectItemList {
	public static SelectItemList ifNull(SelectItemList value) {
		return (value == null) ? SelectItemList.empty : value;
	}
}
