package com.sap.xscript.json;

/**
 * Represents a number token
 * 
 */
public class JsonNumberToken extends JsonToken {
	/**
	 * Static implementation of a {@code JsonNumberToken} with value {@code 0}
	 */
	static final JsonNumberToken ZERO = newWithValue("0");
	/**
	 * Static implementation of a {@code JsonNumberToken} with value {@code 1}
	 */
	static final JsonNumberToken ONE = newWithValue("1");
	/**
	 * Static implementation of a {@code JsonNumberToken} with value {@code 2}
	 */
	static final JsonNumberToken TWO = newWithValue("2");
	/**
	 * Static implementation of a {@code JsonNumberToken} with value {@code 3}
	 */
	static final JsonNumberToken THREE = newWithValue("3");
	/**
	 * Static implementation of a {@code JsonNumberToken} with value {@code 4}
	 */
	static final JsonNumberToken FOUR = newWithValue("4");
	/**
	 * Static implementation of a {@code JsonNumberToken} with value {@code 5}
	 */
	static final JsonNumberToken FIVE = newWithValue("5");
	/**
	 * Static implementation of a {@code JsonNumberToken} with value {@code 6}
	 */
	static final JsonNumberToken SIX = newWithValue("6");
	/**
	 * Static implementation of a {@code JsonNumberToken} with value {@code 7}
	 */
	static final JsonNumberToken SEVEN = newWithValue("7");
	/**
	 * Static implementation of a {@code JsonNumberToken} with value {@code 8}
	 */
	static final JsonNumberToken EIGHT = newWithValue("8");
	/**
	 * Static implementation of a {@code JsonNumberToken} with value {@code 9}
	 */
	static final JsonNumberToken NINE = newWithValue("9");
    /**
	 * Internal representation of the number
	 */
	private String value_ = "";
	/**
	 * Private, so instances come only from of() and the digit constants.
	 */
	private JsonNumberToken() {
	}
	/**
	 * Stores the number text verbatim. No validation or normalization happens here.
	 */
	private static JsonNumberToken newWithValue(String value) {
		JsonNumberToken n = new JsonNumberToken();
		n.value_ = value;
		return n;
	}
	/**
	 * Returns the type of the token ({@code 2})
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
	 * Static function for creating {@code JsonNumberToken} instances.
	 * 
	 * @param value number representation used as an underlying value without conversion
	 * @return a {@code JsonNumberToken} with the given value
	 */
	public static JsonNumberToken of(String value) {
		// Returns a new token on every call, even for "0" to "9". The static digit constants are
		// never returned from here.
		return JsonNumberToken.newWithValue(value);
	}
	
	
	/**
	 * Best-effort string representation.
	 * Can return a {@code JSON} reader-compatible text.
	 * 
	 * @return underlying representation of the instance
	 */
	@Override
	public String toString() {
		// Goes through JsonNumber so that a token and the element built from it print the same
		// text. For example, a token with value "-0.50" prints "-0.50".
		return JsonNumber.of(this.getValue()).toString();
	}
}
