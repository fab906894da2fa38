/*
 * Shared single instances of the tokens that carry no value, each built by the private factory
 * from a type code and the text that toString gives back. The scanner in JsonTokenStream returns
 * these instances, so two tokens of one kind are the same object.
 */
package com.sap.xscript.json;

/**
 * A token without a value of its own: null, a punctuation mark, or the end of the text.
 */
class JsonSymbolToken extends JsonToken {
	static final JsonSymbolToken NULL = newWithType(0, "null");
	static final JsonSymbolToken COLON = newWithType(4, ":");
	static final JsonSymbolToken COMMA = newWithType(5, ",");
	static final JsonSymbolToken BEGIN_ARRAY = newWithType(6, "[");
	static final JsonSymbolToken END_ARRAY = newWithType(7, "]");
	static final JsonSymbolToken BEGIN_OBJECT = newWithType(8, "{");
	static final JsonSymbolToken END_OBJECT = newWithType(9, "}");
	/**
	 * The end token has type -1 and empty text; throwExpected reports it as end of input instead
	 * of by its text.
	 */
	static final JsonSymbolToken END = newWithType(-1, "");
	private int type_ = 0;
	private String text_ = "";
	private JsonSymbolToken() {
	}
	private static JsonSymbolToken newWithType(int type, String text) {
		JsonSymbolToken t = new JsonSymbolToken();
		t.type_ = type;
		t.text_ = text;
		return t;
	}
	@Override
	public int getType() {
		return this.type_;
	}
	@Override
	public String toString() {
		return this.text_;
	}
}
