package com.sap.xscript.data;

/**
 * A key and value of a {@code StringMap}.
 */
public class StringMap_Entry {
	private String key_;
	private String value_;
	public StringMap_Entry() {
	}
	public String getKey() {
		return this.key_;
	}
	public String getValue() {
		return this.value_;
	}
	public void setKey(String value) {
		this.key_ = value;
	}
	public void setValue(String value) {
		this.value_ = value;
	}
}
