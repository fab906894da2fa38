package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * A data value holding a string.
 */
public class StringValue extends DataValue {
	public static final StringValue empty = StringValue.of("");
	private String value_;
	private StringValue() {
	}
	@Override
	public DataType getDataType() {
		return BasicType.STRING;
	}
	public String getValue() {
		return this.value_;
	}
	public static StringValue of(String value) {
		StringValue v = new StringValue();
		v.value_ = value;
		return v;
	}
	public static StringValue ofNullable(String value) {
		return (value == null) ? null : StringValue.of(value);
	}
	@Override
	public String toString() {
		return this.value_;
	}
	/**
	 * The held value; null or a value of another class is a CastException.
	 */
	public static String unwrap(DataValue value) {
		if (!(value instanceof StringValue)) {
			throw CastException.cannotCast(value, "com.sap.xscript.data.StringValue");
		}
		return ((StringValue)value).value_;
	}
}
