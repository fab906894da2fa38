package com.sap.xscript.json;

/**
 * A name and value of a {@code JsonObject}.
 */
public class JsonObject_Entry {
	private String key_;
	private JsonElement value_;
	public JsonObject_Entry() {
	}
	public String getKey() {
		return this.key_;
	}
	public JsonElement getValue() {
		return this.value_;
	}
	public void setKey(String value) {
		this.key_ = value;
	}
	public void setValue(JsonElement value) {
		this.value_ = value;
	}
}
