/*
 * Maps string keys to entity sets on top of an untyped MapFromString, casting values back to
 * EntitySet when they are read. entries, keys and values each copy the current contents into a new
 * list sized to the current count, so later changes to the map do not reach a list already
 * returned. has tests a key through the untyped map.
 */
package com.sap.xscript.data;

import com.sap.xscript.core.MapFromString;
import com.sap.xscript.core.MapIteratorFromString;

/**
 * A map from names to entity sets, in insertion order.
 */
public class EntitySetMap {
	private MapFromString _untyped_;
	public EntitySetMap() {
		this(16);
	}
	public EntitySetMap(int capacity) {
		this._untyped_ = new MapFromString(capacity);
	}
	/**
	 * The entries in insertion order.
	 */
	public EntitySetMap_EntryList entries() {
		EntitySetMap_EntryList list = new EntitySetMap_EntryList(this.size());
		MapIteratorFromString iter = this._untyped_.iteratorFromString();
		while (iter.next()) {
			EntitySetMap_Entry entry = new EntitySetMap_Entry();
			entry.setKey(iter.getKey());
			// The cast holds because set accepts only EntitySet values.
			entry.setValue((EntitySet)iter.getValue());
			list.add(entry);
		}
		return list;
	}
	/**
	 * The value for the key, or null if there is none.
	 */
	public EntitySet get(String key) {
		// A missing key yields null, and casting null stays null; EntitySet.getBinding turns that
		// into EntitySet.undefined.
		return (EntitySet)this._untyped_.getWithString(key);
	}
	public boolean has(String key) {
		return this._untyped_.hasWithString(key);
	}
	public StringList keys() {
		StringList result = new StringList(this.size());
		this._untyped_.copyKeysTo(result.getUntypedList());
		return result;
	}
	public void set(String key, EntitySet value) {
		this._untyped_.setWithString(key, value);
	}
	public int size() {
		return this._untyped_.size();
	}
	public EntitySetList values() {
		EntitySetList result = new EntitySetList(this.size());
		this._untyped_.copyValuesTo(result.getUntypedList());
		return result;
	}
}
