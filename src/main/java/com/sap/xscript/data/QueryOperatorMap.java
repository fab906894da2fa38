package com.sap.xscript.data;

import com.sap.xscript.core.MapFromString;

/**
 * A map from names to query operators.
 */
public class QueryOperatorMap {
	private MapFromString _untyped_;
	public QueryOperatorMap() {
		this._untyped_ = new MapFromString(16);
	}
	/**
	 * The operator of that name, or null if there is none.
	 */
	public QueryOperator get(String key) {
		return (QueryOperator)this._untyped_.getWithString(key);
	}
	public void set(String key, QueryOperator value) {
		this._untyped_.setWithString(key, value);
	}
}
