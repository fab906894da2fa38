package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * A data value holding an unsigned byte (0 to 255).
 */
public class UnsignedByte extends DataValue {
	private int value_;
	private UnsignedByte() {
	}
	@Override
	public DataType getDataType() {
		return BasicType.UNSIGNED_BYTE;
	}
	public int getValue() {
		return this.value_;
	}
	public static UnsignedByte of(int value) {
		UnsignedByte v = new UnsignedByte();
		v.value_ = value;
		return v;
	}
	public static UnsignedByte ofNullable(Integer value) {
		return (value == null) ? null : UnsignedByte.of(value.intValue());
	}
	@Override
	public String toString() {
		return Integer.toString(this.value_);
	}
	public static Integer toNullable(DataValue value) {
		return (value == null) ? null : Integer.valueOf(UnsignedByte.unwrap(value));
	}
	/**
	 * The held value; null or a value of another class is a CastException.
	 */
	public static int unwrap(DataValue value) {
		if (!(value instanceof UnsignedByte)) {
			throw CastException.cannotCast(value, "com.sap.xscript.data.UnsignedByte");
		}
		return ((UnsignedByte)value).value_;
	}
}
