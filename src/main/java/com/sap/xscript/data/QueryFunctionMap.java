package com.sap.xscript.data;

import com.sap.xscript.core.MapFromString;

/**
 * A map from names to query functions, in insertion order.
 */
public class QueryFunctionMap {
	private MapFromString _untyped_;
	public QueryFunctionMap() {
		this._untyped_ = new MapFromString(16);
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
