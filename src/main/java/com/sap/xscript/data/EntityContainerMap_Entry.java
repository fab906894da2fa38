package com.sap.xscript.data;

/**
 * A key and value of a {@code EntityContainerMap}.
 */
public class EntityContainerMap_Entry {
	private String key_;
	private EntityContainer value_;
	public EntityContainerMap_Entry() {
	}
	public void setKey(String value) {
		this.key_ = value;
	}
	public void setValue(EntityContainer value) {
		this.value_ = value;
	}
}
