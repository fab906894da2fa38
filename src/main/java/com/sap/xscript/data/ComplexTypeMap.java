package com.sap.xscript.data;

import com.sap.xscript.core.MapFromString;

/**
 * A map from names to complex types, in insertion order.
 */
public class ComplexTypeMap {
	private MapFromString _untyped_;
	public ComplexTypeMap() {
		this(16);
	}
	public ComplexTypeMap(int capacity) {
		this._untyped_ = new MapFromString(capacity);
	}
	/**
	 * The value for the key, or null if there is none.
	 */
	public ComplexType get(String key) {
		return (ComplexType)this._untyped_.getWithString(key);
	}
	public boolean has(String key) {
		return this._untyped_.hasWithString(key);
	}
	public StringList keys() {
		StringList result = new StringList(this.size());
		this._untyped_.copyKeysTo(result.getUntypedList());
		return result;
	}
	public void set(String key, ComplexType value) {
		this._untyped_.setWithString(key, value);
	}
	public int size() {
		return this._untyped_.size();
	}
	public ComplexTypeList values() {
		ComplexTypeList result = new ComplexTypeList(this.size());
		this._untyped_.copyValuesTo(result.getUntypedList());
		return result;
	}
}
