/*
 * Boolean token of the JSON tokenizer, with type code 1. The private constructor is called only
 * through newWithValue, so the shared TRUE and FALSE are the only instances.
 */
package com.sap.xscript.json;

/**
 * Represents a boolean token
 */
public class JsonBooleanToken extends JsonToken {
	static final JsonBooleanToken TRUE = newWithValue(true);
	static final JsonBooleanToken FALSE = newWithValue(false);
	private boolean value_ = false;
	private JsonBooleanToken() {
	}
	private static JsonBooleanToken newWithValue(boolean value) {
		JsonBooleanToken t = new JsonBooleanToken();
		t.value_ = value;
		return t;
	}
	/**
	 * Returns the type of the token ({@code 1})
	 */
	@Override
	public int getType() {
		return 1;
	}
	public boolean getValue() {
		return this.value_;
	}
	@Override
	public String toString() {
		// Gives the value as it is spelled in JSON text.
		return this.value_ ? "true" : "false";
	}
}
