/*
 * Wraps a BigInteger as an INTEGER data value; of and ofNullable build instances, while getValue
 * and unwrap read the held number and toString gives its decimal form.
 */
package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * A data value holding an arbitrary-precision integer.
 */
public class IntegerValue extends DataValue {
	public static final IntegerValue zero = IntegerValue.of(java.math.BigInteger.ZERO);
	private java.math.BigInteger value_;
	private IntegerValue() {
	}
	@Override
	public DataType getDataType() {
		return BasicType.INTEGER;
	}
	public java.math.BigInteger getValue() {
		return this.value_;
	}
	/**
	 * of stores the given reference unchecked; ofNullable returns null for a null argument instead
	 * of a wrapper.
	 */
	public static IntegerValue of(java.math.BigInteger value) {
		IntegerValue v = new IntegerValue();
		v.value_ = value;
		return v;
	}
	public static IntegerValue ofNullable(java.math.BigInteger value) {
		return (value == null) ? null : IntegerValue.of(value);
	}
	@Override
	public String toString() {
		return this.value_.toString();
	}
	/**
	 * The held value; null or a value of another class is a CastException.
	 */
	public static java.math.BigInteger unwrap(DataValue value) {
		// Null fails instanceof, so it throws rather than returning null.
		if (!(value instanceof IntegerValue)) {
			throw CastException.cannotCast(value, "com.sap.xscript.data.IntegerValue");
		}
		return ((IntegerValue)value).value_;
	}
}
