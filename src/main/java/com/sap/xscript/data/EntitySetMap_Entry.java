package com.sap.xscript.data;

/**
 * A key and value of a {@code EntitySetMap}.
 */
public class EntitySetMap_Entry {
	private String key_;
	private EntitySet value_;
	public EntitySetMap_Entry() {
	}
	public String getKey() {
		return this.key_;
	}
	public EntitySet getValue() {
		return this.value_;
	}
	public void setKey(String value) {
		this.key_ = value;
	}
	public void setValue(EntitySet value) {
		this.value_ = value;
	}
}
