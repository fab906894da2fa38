/*
 * Maps string keys to entity containers on top of an untyped MapFromString, casting each value
 * back to EntityContainer on the way out. entries, keys and values each build a new list sized to
 * the current count, so later changes to the map do not show in a list already returned. entries
 * builds a new entry object for each pair.
 */
package com.sap.xscript.data;

import com.sap.xscript.core.MapFromString;
import com.sap.xscript.core.MapIteratorFromString;

/**
 * A map from names to entity containers, in insertion order.
 */
public class EntityContainerMap {
	private MapFromString _untyped_;
	public EntityContainerMap() {
		// 16 is only the starting capacity passed to MapFromString.
		this(16);
	}
	public EntityContainerMap(int capacity) {
		this._untyped_ = new MapFromString(capacity);
	}
	/**
	 * The entries in insertion order.
	 */
	public EntityContainerMap_EntryList entries() {
		EntityContainerMap_EntryList list = new EntityContainerMap_EntryList(this.size());
		MapIteratorFromString iter = this._untyped_.iteratorFromString();
		while (iter.next()) {
			EntityContainerMap_Entry entry = new EntityContainerMap_Entry();
			entry.setKey(iter.getKey());
			// The cast holds because set accepts only EntityContainer values.
			entry.setValue((EntityContainer)iter.getValue());
			list.add(entry);
		}
		return list;
	}
	/**
	 * The value for the key, or null if there is none.
	 */
	public EntityContainer get(String key) {
		// A missing key yields null, and casting null stays null.
		return (EntityContainer)this._untyped_.getWithString(key);
	}
	public StringList keys() {
		StringList result = new StringList(this.size());
		this._untyped_.copyKeysTo(result.getUntypedList());
		return result;
	}
	public void set(String key, EntityContainer value) {
		this._untyped_.setWithString(key, value);
	}
	public int size() {
		return this._untyped_.size();
	}
	public EntityContainerList values() {
		EntityContainerList result = new EntityContainerList(this.size());
		this._untyped_.copyValuesTo(result.getUntypedList());
		return result;
	}
}
