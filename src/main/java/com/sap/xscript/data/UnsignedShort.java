package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * A data value holding an unsigned short (0 to 65535).
 */
public class UnsignedShort extends DataValue {
	private int value_;
	private UnsignedShort() {
	}
	@Override
	public DataType getDataType() {
		return BasicType.UNSIGNED_SHORT;
	}
	public static UnsignedShort of(int value) {
		UnsignedShort v = new UnsignedShort();
		v.value_ = value;
		return v;
	}
	public static UnsignedShort ofNullable(Integer value) {
		return (value == null) ? null : UnsignedShort.of(value.intValue());
	}
	@Override
	public String toString() {
		return Integer.toString(this.value_);
	}
	/**
	 * The held value; null or a value of another class is a CastException.
	 */
	public static int unwrap(DataValue value) {
		if (!(value instanceof UnsignedShort)) {
			throw CastException.cannotCast(value, "com.sap.xscript.data.UnsignedShort");
		}
		return ((UnsignedShort)value).value_;
	}
}
