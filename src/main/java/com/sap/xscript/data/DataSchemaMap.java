/*
 * Stores DataSchema values by name in an untyped string-keyed map, with set as the only writer, so
 * get and entries can cast what they read back. keys, values and entries each build a new list
 * sized by size() and filled from the map, so a returned list does not change when the map does.
 */
package com.sap.xscript.data;

import com.sap.xscript.core.MapFromString;
import com.sap.xscript.core.MapIteratorFromString;

/**
 * A map from names to schemas, in insertion order.
 */
public class DataSchemaMap {
	private MapFromString _untyped_;
	public DataSchemaMap() {
		this(16);
	}
	public DataSchemaMap(int capacity) {
		this._untyped_ = new MapFromString(capacity);
	}
	/**
	 * The entries in insertion order.
	 */
	public DataSchemaMap_EntryList entries() {
		DataSchemaMap_EntryList list = new DataSchemaMap_EntryList(this.size());
		MapIteratorFromString iter = this._untyped_.iteratorFromString();
		while (iter.next()) {
			// Each entry is a new object, so calling setKey or setValue on it leaves the map
			// unchanged.
			DataSchemaMap_Entry entry = new DataSchemaMap_Entry();
			entry.setKey(iter.getKey());
			entry.setValue((DataSchema)iter.getValue());
			list.add(entry);
		}
		return list;
	}
	/**
	 * The value for the key, or null if there is none.
	 */
	public DataSchema get(String key) {
		return (DataSchema)this._untyped_.getWithString(key);
	}
	public StringList keys() {
		StringList result = new StringList(this.size());
		// Copies into the new list, so changing the result does not change the map.
		this._untyped_.copyKeysTo(result.getUntypedList());
		return result;
	}
	public void set(String key, DataSchema value) {
		this._untyped_.setWithString(key, value);
	}
	public int size() {
		return this._untyped_.size();
	}
	public DataSchemaList values() {
		DataSchemaList result = new DataSchemaList(this.size());
		this._untyped_.copyValuesTo(result.getUntypedList());
		return result;
	}
}
