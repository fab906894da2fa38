package com.sap.xscript.json;

/**
 * Represents a number value in a {@code JsonElement} tree
 * 
 */
public class JsonNumber extends JsonElement {
	/**
	 * Static instance representing {@code 0}
	 */
	public static final JsonNumber zero = newWithValue("0");
    /**
	 * Internal representation of the number
	 */
	private String value_ = "";
	/**
	 * Private, so instances come only from of() and the zero constant.
	 */
	private JsonNumber() {
	}
	/**
	 * The text is kept verbatim without parsing. "1.50" and "1.5" therefore stay distinct and are
	 * written back exactly as read.
	 */
	private static JsonNumber newWithValue(String value) {
		JsonNumber n = new JsonNumber();
		n.value_ = value;
		return n;
	}
	/**
	 * Returns the type of the element ({@code 2})
	 * 
	 * @return integral, used for pattern matching based on kind
	 */
	@Override
	public int getType() {
		return 2;
	}
	/**
	 * Return the JSON representation of the number.
	 * 
	 * @return underlying representation of the instance
	 */
	public String getValue() {
		return this.value_;
	}
	/**
	 * Static function for creating {@code JsonNumber} instances.
	 * 
	 * @param value number representation used as an underlying value without conversion
	 * @return a {@code JsonNumber} with the given value
	 */
	public static JsonNumber of(String value) {
		return JsonNumber.newWithValue(value);
	}
	
	
	/**
	 * Best-effort string representation.
	 * Can return a {@code JSON} reader-compatible text.
	 * 
	 * @return underlying representation of the instance
	 */
	@Override
	public String toString() {
		return this.getValue();
	}
}
