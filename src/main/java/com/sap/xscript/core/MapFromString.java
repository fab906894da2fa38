/*
 * Wraps a LinkedHashMap, so copyKeysTo, copyValuesTo and the iterator return entries in
 * first-insertion order. Setting an existing key replaces its value without moving the entry.
 */
package com.sap.xscript.core;

import java.util.LinkedHashMap;

/**
 * Map with string keys that keeps insertion order. A key may hold null, which has tells apart
 * from an absent key.
 */
public class MapFromString implements UntypedMap {
	private LinkedHashMap<String, Object> map_;
	public MapFromString(int capacity) {
		// Math.max keeps the capacity at least 1, so zero or a negative size never reaches
		// LinkedHashMap, which rejects negatives.
		this.map_ = new LinkedHashMap<String, Object>(Math.max(1, capacity));
	}
	public void clear() {
		this.map_.clear();
	}
	public void copyKeysTo(UntypedList list) {
		for (String key : this.map_.keySet()) {
			list.add(key);
		}
	}
	public void copyValuesTo(UntypedList list) {
		for (Object value : this.map_.values()) {
			list.add(value);
		}
	}
	public boolean deleteWithString(String key) {
		// containsKey is checked instead of remove's result, because a key mapped to null would
		// otherwise look absent.
		if (this.map_.containsKey(key)) {
			this.map_.remove(key);
			return true;
		}
		return false;
	}
	public Object getRequiredWithString(String key) {
		if (!this.map_.containsKey(key)) {
			throw UndefinedException.withMessage(CharBuffer.join3("Missing required key '", key, "'."));
		}
		return this.map_.get(key);
	}
	public Object getWithString(String key) {
		return this.map_.get(key);
	}
	public boolean hasWithString(String key) {
		return this.map_.containsKey(key);
	}
	public MapIteratorFromString iteratorFromString() {
		return new MapIteratorFromString(this.map_.entrySet().iterator());
	}
	public void setWithString(String key, Object value) {
		this.map_.put(key, value);
	}
	public int size() {
		return this.map_.size();
	}
}
