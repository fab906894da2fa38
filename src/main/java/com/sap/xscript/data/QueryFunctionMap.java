package com.sap.xscript.data;

import com.sap.xscript.core.MapFromString;
import com.sap.xscript.core.MapIteratorFromString;

/**
 * A map from names to query functions, in insertion order.
 */
public class QueryFunctionMap {
	private MapFromString _untyped_;
	public QueryFunctionMap() {
		this._untyped_ = new MapFromString(16);
	}
	/**
	 * The entries in insertion order.
	 */
	public QueryFunctionMap_EntryList entries() {
		QueryFunctionMap_EntryList list = new QueryFunctionMap_EntryList(this._untyped_.size());
		MapIteratorFromString iter = this._untyped_.iteratorFromString();
		while (iter.next()) {
			QueryFunctionMap_Entry entry = new QueryFunctionMap_Entry();
			entry.setKey(iter.getKey());
			entry.setValue((QueryFunction)iter.getValue());
			list.add(entry);
		}
		return list;
	}
	/**
	 * The function for the key, or null if there is none.
	 */
	public QueryFunction get(String key) {
		return (QueryFunction)this._untyped_.getWithString(key);
	}
	public void set(String key, QueryFunction value) {
		this._untyped_.setWithString(key, value);
	}
}
