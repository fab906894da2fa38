package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * A data value holding a long.
 */
public class LongValue extends DataValue {
	public static final LongValue zero = LongValue.of(0L);
	private long value_;
	private LongValue() {
	}
	@Override
	public DataType getDataType() {
		return BasicType.LONG;
	}
	public long getValue() {
		return this.value_;
	}
	public static LongValue of(long value) {
		LongValue v = new LongValue();
		v.value_ = value;
		return v;
	}
	public static LongValue ofNullable(Long value) {
		return (value == null) ? null : LongValue.of(value.longValue());
	}
	@Override
	public String toString() {
		return Long.toString(this.value_);
	}
	/**
	 * The held value; null or a value of another class is a CastException.
	 */
	public static long unwrap(DataValue value) {
		if (!(value instanceof LongValue)) {
			throw CastException.cannotCast(value, "com.sap.xscript.data.LongValue");
		}
		return ((LongValue)value).value_;
	}
}
