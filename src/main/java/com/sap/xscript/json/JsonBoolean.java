package com.sap.xscript.json;

/**
 * Represents a boolean value in a {@code JsonElement} tree
 */
public class JsonBoolean extends JsonElement {
	public static final JsonBoolean TRUE = newWithValue(true);
	public static final JsonBoolean FALSE = newWithValue(false);
	private boolean value_ = false;
	private JsonBoolean() {
	}
	private static JsonBoolean newWithValue(boolean value) {
		JsonBoolean b = new JsonBoolean();
		b.value_ = value;
		return b;
	}
	/**
	 * Returns the type of the element ({@code 1})
	 */
	@Override
	public int getType() {
		return 1;
	}
	public boolean getValue() {
		return this.value_;
	}
	public static JsonBoolean of(boolean value) {
		return value ? JsonBoolean.TRUE : JsonBoolean.FALSE;
	}
}
