package com.sap.xscript.json;

/**
 * Represents a string value in a {@code JsonElement} tree
 */
public class JsonString extends JsonElement {
	private String value_ = "";
	private JsonString() {
	}
	/**
	 * Returns the type of the element ({@code 3})
	 */
	@Override
	public int getType() {
		return 3;
	}
	/**
	 * The unescaped text.
	 */
	public String getValue() {
		return this.value_;
	}
	public static JsonString of(String value) {
		JsonString s = new JsonString();
		s.value_ = value;
		return s;
	}
}
