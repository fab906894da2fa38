package com.sap.xscript.data;

import com.sap.xscript.core.CharBuffer;

/**
 * A token of a request path or query string. Types: 1 name, 2 number, 3 path, 4 string, 5
 * symbol, 6 space, 7 GUID, 8 JSON.
 */
public class QueryToken {
	private String text_ = "";
	private int type_ = 0;
	public QueryToken() {
	}
	public String getText() {
		return this.text_;
	}
	public int getType() {
		return this.type_;
	}
	public boolean hasName(String name) {
		return this.type_ == 1 && this.text_.equals(name);
	}
	public boolean hasSymbol(char symbol) {
		return this.type_ == 5 && this.text_.length() == 1 && this.text_.charAt(0) == symbol;
	}
	/**
	 * The names true and false.
	 */
	public boolean isBoolean() {
		return this.hasName("true") || this.hasName("false");
	}
	public boolean isGuid() {
		return this.type_ == 7;
	}
	public boolean isJson() {
		return this.type_ == 8;
	}
	public boolean isName() {
		return this.type_ == 1;
	}
	/**
	 * The name null.
	 */
	public boolean isNull() {
		return this.hasName("null");
	}
	public boolean isNumber() {
		return this.type_ == 2;
	}
	public boolean isPath() {
		return this.type_ == 3;
	}
	public boolean isSpace() {
		return this.type_ == 6;
	}
	public boolean isString() {
		return this.type_ == 4;
	}
	public boolean isTrue() {
		return this.hasName("true");
	}
	public void setText(String value) {
		this.text_ = value;
	}
	public void setType(int value) {
		this.type_ = value;
	}
	/**
	 * The token as a URL writes it: a string in single quotes (a quote in it doubled), any
	 * other token as its text.
	 */
	@Override
	public String toString() {
		if (this.type_ == 4) {
			return CharBuffer.join3("'", this.text_.replace("'", "''"), "'");
		}
		return this.text_;
	}
}
