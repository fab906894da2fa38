package com.sap.xscript.data;

import com.sap.xscript.core.MapFromString;

/**
 * A map from names to properties, in insertion order.
 */
public class PropertyInfoMap {
	private MapFromString _untyped_;
	public PropertyInfoMap() {
		this(16);
	}
	public PropertyInfoMap(int capacity) {
		this._untyped_ = new MapFromString(capacity);
	}
	/**
	 * The value for the key, or null if there is none.
	 */
	public PropertyInfo get(String key) {
		return (PropertyInfo)this._untyped_.getWithString(key);
	}
	public boolean has(String key) {
		return this._untyped_.hasWithString(key);
	}
	public void set(String key, PropertyInfo value) {
		this._untyped_.setWithString(key, value);
	}
	public int size() {
		return this._untyped_.size();
	}
	public PropertyInfoList values() {
		PropertyInfoList result = new PropertyInfoList(this.size());
		this._untyped_.copyValuesTo(result.getUntypedList());
		return result;
	}
}
