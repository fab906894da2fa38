package com.sap.xscript.data;

import com.sap.xscript.core.MapFromString;

/**
 * A map from names to entity types, in insertion order.
 */
public class EntityTypeMap {
	private MapFromString _untyped_;
	public EntityTypeMap() {
		this(16);
	}
	public EntityTypeMap(int capacity) {
		this._untyped_ = new MapFromString(capacity);
	}
	/**
	 * The value for the key, or null if there is none.
	 */
	public EntityType get(String key) {
		return (EntityType)this._untyped_.getWithString(key);
	}
	public boolean has(String key) {
		return this._untyped_.hasWithString(key);
	}
	public StringList keys() {
		StringList result = new StringList(this.size());
		this._untyped_.copyKeysTo(result.getUntypedList());
		return result;
	}
	public void set(String key, EntityType value) {
		this._untyped_.setWithString(key, value);
	}
	public int size() {
		return this._untyped_.size();
	}
	public EntityTypeList values() {
		EntityTypeList result = new EntityTypeList(this.size());
		this._untyped_.copyValuesTo(result.getUntypedList());
		return result;
	}
}
