package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * A data value holding a short.
 */
public class ShortValue extends DataValue {
	public static final ShortValue zero = ShortValue.of((short)0);
	private short value_;
	private ShortValue() {
	}
	@Override
	public DataType getDataType() {
		return BasicType.SHORT;
	}
	public short getValue() {
		return this.value_;
	}
	public static ShortValue of(short value) {
		ShortValue v = new ShortValue();
		v.value_ = value;
		return v;
	}
	public static ShortValue ofNullable(Short value) {
		return (value == null) ? null : ShortValue.of(value.shortValue());
	}
	@Override
	public String toString() {
		return Short.toString(this.value_);
	}
	/**
	 * The held value; null or a value of another class is a CastException.
	 */
	public static short unwrap(DataValue value) {
		if (!(value instanceof ShortValue)) {
			throw CastException.cannotCast(value, "com.sap.xscript.data.ShortValue");
		}
		return ((ShortValue)value).value_;
	}
}
