/*
 * Builds a string list by calling f on each property in order, so each result sits at the same
 * index as its property.
 */
package com.sap.xscript.csdl;

import com.sap.xscript.core.Function1;
import com.sap.xscript.data.PropertyInfo;
import com.sap.xscript.data.PropertyInfoList;
import com.sap.xscript.data.StringList;

/**
 * Maps a list of properties to a list of strings.
 */
abstract class List_map_PropertyList_StringList {
	public static StringList call(PropertyInfoList list, Function1<PropertyInfo, String> f) {
		int n = list.length();
		// Capacity is the input length, since exactly one string is added per property.
		StringList result = new StringList(n);
		for (int i = 0; i < n; i++) {
			result.add(f.call(list.get(i)));
		}
		return result;
	}
}
