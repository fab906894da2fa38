package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * A data value holding an int.
 */
public class IntValue extends DataValue {
	public static final IntValue zero = IntValue.of(0);
	private int value_;
	private IntValue() {
	}
	@Override
	public DataType getDataType() {
		return BasicType.INT;
	}
	public int getValue() {
		return this.value_;
	}
	public static IntValue of(int value) {
		IntValue v = new IntValue();
		v.value_ = value;
		return v;
	}
	public static IntValue ofNullable(Integer value) {
		return (value == null) ? null : IntValue.of(value.intValue());
	}
	@Override
	public String toString() {
		return Integer.toString(this.value_);
	}
	/**
	 * The held value; null or a value of another class is a CastException.
	 */
	public static int unwrap(DataValue value) {
		if (!(value instanceof IntValue)) {
			throw CastException.cannotCast(value, "com.sap.xscript.data.IntValue");
		}
		return ((IntValue)value).value_;
	}
}
