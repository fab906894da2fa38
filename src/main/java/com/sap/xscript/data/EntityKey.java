package com.sap.xscript.data;

/**
 * The key of an entity: key property names and their values, in order.
 */
public class EntityKey {
	private DataValueMap map_ = new DataValueMap();
	public EntityKey() {
	}
	public DataValueMap getMap() {
		return this.map_;
	}
	/**
	 * Adds the property's value to the key; returns this.
	 */
	public EntityKey withProperty(PropertyInfo property, DataValue value) {
		this.map_.set(property.getName(), value);
		return this;
	}
}
