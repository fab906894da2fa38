package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * A data value holding a double.
 */
public class DoubleValue extends DataValue {
	public static final DoubleValue zero = DoubleValue.of(0.0);
	private double value_;
	private DoubleValue() {
	}
	@Override
	public DataType getDataType() {
		return BasicType.DOUBLE;
	}
	public double getValue() {
		return this.value_;
	}
	public static DoubleValue of(double value) {
		DoubleValue v = new DoubleValue();
		v.value_ = value;
		return v;
	}
	public static DoubleValue ofNullable(Double value) {
		return (value == null) ? null : DoubleValue.of(value.doubleValue());
	}
	@Override
	public String toString() {
		return com.sap.xscript.core.DoubleFunction.toString(this.value_);
	}
	/**
	 * The value as an OData literal writes it: NaN, INF and -INF for the special values.
	 */
	public String toString3() {
		return com.sap.xscript.core.DoubleFunction.toString(this.value_);
	}
	/**
	 * The held value; null or a value of another class is a CastException.
	 */
	public static double unwrap(DataValue value) {
		if (!(value instanceof DoubleValue)) {
			throw CastException.cannotCast(value, "com.sap.xscript.data.DoubleValue");
		}
		return ((DoubleValue)value).value_;
	}
}
