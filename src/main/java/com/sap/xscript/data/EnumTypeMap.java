package com.sap.xscript.data;

import com.sap.xscript.core.MapFromString;

/**
 * A map from names to enumeration types, in insertion order.
 */
public class EnumTypeMap {
	private MapFromString _untyped_;
	public EnumTypeMap() {
		this(16);
	}
	public EnumTypeMap(int capacity) {
		this._untyped_ = new MapFromString(capacity);
	}
	/**
	 * The value for the key, or null if there is none.
	 */
	public EnumType get(String key) {
		return (EnumType)this._untyped_.getWithString(key);
	}
	public boolean has(String key) {
		return this._untyped_.hasWithString(key);
	}
	public void set(String key, EnumType value) {
		this._untyped_.setWithString(key, value);
	}
	public int size() {
		return this._untyped_.size();
	}
	public EnumTypeList values() {
		EnumTypeList result = new EnumTypeList(this.size());
		this._untyped_.copyValuesTo(result.getUntypedList());
		return result;
	}
}
