package com.sap.xscript.data;

/**
 * A key and value of a {@code DataSchemaMap}.
 */
public class DataSchemaMap_Entry {
	private String key_;
	private DataSchema value_;
	public DataSchemaMap_Entry() {
	}
	public String getKey() {
		return this.key_;
	}
	public DataSchema getValue() {
		return this.value_;
	}
	public void setKey(String value) {
		this.key_ = value;
	}
	public void setValue(DataSchema value) {
		this.value_ = value;
	}
}
