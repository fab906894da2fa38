package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * A data value holding a signed byte.
 */
public class ByteValue extends DataValue {
	public static final ByteValue zero = ByteValue.of((byte)0);
	private byte value_;
	private ByteValue() {
	}
	@Override
	public DataType getDataType() {
		return BasicType.BYTE;
	}
	public byte getValue() {
		return this.value_;
	}
	public static ByteValue of(byte value) {
		ByteValue v = new ByteValue();
		v.value_ = value;
		return v;
	}
	public static ByteValue ofNullable(Byte value) {
		return (value == null) ? null : ByteValue.of(value.byteValue());
	}
	@Override
	public String toString() {
		return Byte.toString(this.value_);
	}
	/**
	 * The held value; null or a value of another class is a CastException.
	 */
	public static byte unwrap(DataValue value) {
		if (!(value instanceof ByteValue)) {
			throw CastException.cannotCast(value, "com.sap.xscript.data.ByteValue");
		}
		return ((ByteValue)value).value_;
	}
}
