package com.sap.xscript.data;

/**
 * A key and value of a {@code EntityContainerMap}.
 */
public class EntityContainerMap_Entry {
	private String key_;
	private EntityContainer value_;
	public EntityContainerMap_Entry() {
	}
	public String getKey() {
		return this.key_;
	}
	public EntityContainer getValue() {
		return this.value_;
	}
	public void setKey(String value) {
		this.key_ = value;
	}
	public void setValue(EntityContainer value) {
		this.value_ = value;
	}
}
