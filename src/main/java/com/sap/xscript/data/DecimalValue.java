/*
 * Wraps a BigDecimal as a DECIMAL data value. of wraps the value it is given, ofNullable turns
 * null into null, and unwrap reads the value back, throwing CastException for anything that is not
 * a DecimalValue.
 */
package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * A data value holding a decimal.
 */
public class DecimalValue extends DataValue {
	/**
	 * A single shared instance holding BigDecimal.ZERO.
	 */
	public static final DecimalValue zero = DecimalValue.of(java.math.BigDecimal.ZERO);
	private java.math.BigDecimal value_;
	private DecimalValue() {
	}
	@Override
	public DataType getDataType() {
		return BasicType.DECIMAL;
	}
	public java.math.BigDecimal getValue() {
		return this.value_;
	}
	public static DecimalValue of(java.math.BigDecimal value) {
		DecimalValue v = new DecimalValue();
		v.value_ = value;
		return v;
	}
	public static DecimalValue ofNullable(java.math.BigDecimal value) {
		return (value == null) ? null : DecimalValue.of(value);
	}
	@Override
	public String toString() {
		// toPlainString writes no exponent, so 1E+3 prints as "1000".
		return this.value_.toPlainString();
	}
	/**
	 * The held value; null or a value of another class is a CastException.
	 */
	public static java.math.BigDecimal unwrap(DataValue value) {
		if (!(value instanceof DecimalValue)) {
			throw CastException.cannotCast(value, "com.sap.xscript.data.DecimalValue");
		}
		return ((DecimalValue)value).value_;
	}
}
