package com.sap.xscript.data;

/**
 * A key and value of a {@code DataValueMap}.
 */
public class DataValueMap_Entry {
	private String key_;
	private DataValue value_;
	public DataValueMap_Entry() {
	}
	public String getKey() {
		return this.key_;
	}
	public DataValue getValue() {
		return this.value_;
	}
	public void setKey(String value) {
		this.key_ = value;
	}
	public void setValue(DataValue value) {
		this.value_ = value;
	}
}
