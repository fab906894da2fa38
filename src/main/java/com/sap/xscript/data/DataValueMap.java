/*
 * Stores DataValue values by name in an untyped string-keyed map, with set as the only writer, so
 * get and entries can cast what they read back. keys, values and entries each build a new list
 * sized by size() and filled from the map, so a returned list does not change when the map does.
 */
package com.sap.xscript.data;

import com.sap.xscript.core.MapFromString;
import com.sap.xscript.core.MapIteratorFromString;

/**
 * A map from names to values, in insertion order.
 */
public class DataValueMap {
	private MapFromString _untyped_;
	public DataValueMap() {
		this(16);
	}
	public DataValueMap(int capacity) {
		this._untyped_ = new MapFromString(capacity);
	}
	/**
	 * The entries in insertion order.
	 */
	public DataValueMap_EntryList entries() {
		DataValueMap_EntryList list = new DataValueMap_EntryList(this.size());
		MapIteratorFromString iter = this._untyped_.iteratorFromString();
		while (iter.next()) {
			// Each entry is a new object, so calling setKey or setValue on it leaves the map
			// unchanged.
			DataValueMap_Entry entry = new DataValueMap_Entry();
			entry.setKey(iter.getKey());
			entry.setValue((DataValue)iter.getValue());
			list.add(entry);
		}
		return list;
	}
	/**
	 * The value for the key, or null if there is none.
	 */
	public DataValue get(String key) {
		return (DataValue)this._untyped_.getWithString(key);
	}
	/**
	 * Since get also returns null for a missing key, has is the direct membership test.
	 */
	public boolean has(String key) {
		return this._untyped_.hasWithString(key);
	}
	public StringList keys() {
		StringList result = new StringList(this.size());
		this._untyped_.copyKeysTo(result.getUntypedList());
		return result;
	}
	public void set(String key, DataValue value) {
		this._untyped_.setWithString(key, value);
	}
	public int size() {
		return this._untyped_.size();
	}
	public DataValueList values() {
		DataValueList result = new DataValueList(this.size());
		this._untyped_.copyValuesTo(result.getUntypedList());
		return result;
	}
}
