package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * A data value holding a boolean.
 */
public class BooleanValue extends DataValue {
	private boolean value_;
	private BooleanValue() {
	}
	@Override
	public DataType getDataType() {
		return BasicType.BOOLEAN;
	}
	public boolean getValue() {
		return this.value_;
	}
	public static BooleanValue of(boolean value) {
		BooleanValue v = new BooleanValue();
		v.value_ = value;
		return v;
	}
	public static BooleanValue ofNullable(Boolean value) {
		return (value == null) ? null : BooleanValue.of(value.booleanValue());
	}
	@Override
	public String toString() {
		return (this.value_ ? "true" : "false");
	}
	/**
	 * The held value; null or a value of another class is a CastException.
	 */
	public static boolean unwrap(DataValue value) {
		if (!(value instanceof BooleanValue)) {
			throw CastException.cannotCast(value, "com.sap.xscript.data.BooleanValue");
		}
		return ((BooleanValue)value).value_;
	}
}
