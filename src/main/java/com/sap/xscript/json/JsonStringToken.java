package com.sap.xscript.json;

/**
 * Represents a string token; its value is the unescaped text.
 */
public class JsonStringToken extends JsonToken {
	private String value_ = "";
	private JsonStringToken() {
	}
	static JsonStringToken of(String value) {
		JsonStringToken t = new JsonStringToken();
		t.value_ = value;
		return t;
	}
	/**
	 * Returns the type of the token ({@code 3})
	 */
	@Override
	public int getType() {
		return 3;
	}
	public String getValue() {
		return this.value_;
	}
	@Override
	public String toString() {
		return JsonOutputStream.quote(this.value_);
	}
}
