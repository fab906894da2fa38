package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * A data value holding a character.
 */
public class CharValue extends DataValue {
	private char value_;
	private CharValue() {
	}
	@Override
	public DataType getDataType() {
		return BasicType.CHAR;
	}
	public char getValue() {
		return this.value_;
	}
	public static CharValue of(char value) {
		CharValue v = new CharValue();
		v.value_ = value;
		return v;
	}
	@Override
	public String toString() {
		return String.valueOf(this.value_);
	}
	/**
	 * The held value; null or a value of another class is a CastException.
	 */
	public static char unwrap(DataValue value) {
		if (!(value instanceof CharValue)) {
			throw CastException.cannotCast(value, "com.sap.xscript.data.CharValue");
		}
		return ((CharValue)value).value_;
	}
}
