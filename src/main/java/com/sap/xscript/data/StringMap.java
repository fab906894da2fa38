package com.sap.xscript.data;

import com.sap.xscript.core.MapFromString;
import com.sap.xscript.core.MapIteratorFromString;

/**
 * A map from names to strings, in insertion order.
 */
public class StringMap {
	private MapFromString _untyped_;
	public StringMap() {
		this(16);
	}
	public StringMap(int capacity) {
		this._untyped_ = new MapFromString(capacity);
	}
	/**
	 * The entries in insertion order.
	 */
	public StringMap_EntryList entries() {
		StringMap_EntryList list = new StringMap_EntryList(this.size());
		MapIteratorFromString iter = this._untyped_.iteratorFromString();
		while (iter.next()) {
			StringMap_Entry entry = new StringMap_Entry();
			entry.setKey(iter.getKey());
			entry.setValue((String)iter.getValue());
			list.add(entry);
		}
		return list;
	}
	/**
	 * The value for the key, or null if there is none.
	 */
	public String get(String key) {
		return (String)this._untyped_.getWithString(key);
	}
	public void set(String key, String value) {
		this._untyped_.setWithString(key, value);
	}
	/**
	 * Sets the value for the key; returns this.
	 */
	public StringMap setThis(String key, String value) {
		this.set(key, value);
		return this;
	}
	public int size() {
		return this._untyped_.size();
	}
	public StringList values() {
		StringList result = new StringList(this.size());
		this._untyped_.copyValuesTo(result.getUntypedList());
		return result;
	}
}
