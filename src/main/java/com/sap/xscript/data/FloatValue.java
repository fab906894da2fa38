package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * A data value holding a float.
 */
public class FloatValue extends DataValue {
	public static final FloatValue zero = FloatValue.of(0.0f);
	private float value_;
	private FloatValue() {
	}
	@Override
	public DataType getDataType() {
		return BasicType.FLOAT;
	}
	public float getValue() {
		return this.value_;
	}
	public static FloatValue of(float value) {
		FloatValue v = new FloatValue();
		v.value_ = value;
		return v;
	}
	public static FloatValue ofNullable(Float value) {
		return (value == null) ? null : FloatValue.of(value.floatValue());
	}
	@Override
	public String toString() {
		return com.sap.xscript.core.FloatFunction.toString(this.value_);
	}
	/**
	 * The value as an OData literal writes it: NaN, INF and -INF for the special values.
	 */
	public String toString3() {
		return com.sap.xscript.core.FloatFunction.toString(this.value_);
	}
	/**
	 * The held value; null or a value of another class is a CastException.
	 */
	public static float unwrap(DataValue value) {
		if (!(value instanceof FloatValue)) {
			throw CastException.cannotCast(value, "com.sap.xscript.data.FloatValue");
		}
		return ((FloatValue)value).value_;
	}
}
