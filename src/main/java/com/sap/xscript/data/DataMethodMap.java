package com.sap.xscript.data;

import com.sap.xscript.core.MapFromString;

/**
 * A map from names to data methods, in insertion order.
 */
public class DataMethodMap {
	private MapFromString _untyped_;
	public DataMethodMap() {
		this(16);
	}
	public DataMethodMap(int capacity) {
		this._untyped_ = new MapFromString(capacity);
	}
	/**
	 * The value for the key, or null if there is none.
	 */
	public DataMethod get(String key) {
		return (DataMethod)this._untyped_.getWithString(key);
	}
	public boolean has(String key) {
		return this._untyped_.hasWithString(key);
	}
	public StringList keys() {
		StringList result = new StringList(this.size());
		this._untyped_.copyKeysTo(result.getUntypedList());
		return result;
	}
	public void set(String key, DataMethod value) {
		this._untyped_.setWithString(key, value);
	}
	public int size() {
		return this._untyped_.size();
	}
	public DataMethodList values() {
		DataMethodList result = new DataMethodList(this.size());
		this._untyped_.copyValuesTo(result.getUntypedList());
		return result;
	}
}
