package com.sap.xscript.data;

import com.sap.xscript.core.MapFromString;

/**
 * A map from names to simple types, in insertion order.
 */
public class SimpleTypeMap {
	private MapFromString _untyped_;
	public SimpleTypeMap() {
		this(16);
	}
	public SimpleTypeMap(int capacity) {
		this._untyped_ = new MapFromString(capacity);
	}
	/**
	 * The value for the key, or null if there is none.
	 */
	public SimpleType get(String key) {
		return (SimpleType)this._untyped_.getWithString(key);
	}
	public boolean has(String key) {
		return this._untyped_.hasWithString(key);
	}
	public void set(String key, SimpleType value) {
		this._untyped_.setWithString(key, value);
	}
	public int size() {
		return this._untyped_.size();
	}
	public SimpleTypeList values() {
		SimpleTypeList result = new SimpleTypeList(this.size());
		this._untyped_.copyValuesTo(result.getUntypedList());
		return result;
	}
}
