package com.sap.xscript.data;

import com.sap.xscript.core.CastException;

/**
 * A data value holding a byte array (binary).
 */
public class BinaryValue extends DataValue {
	public static final BinaryValue empty = BinaryValue.of(new byte[0]);
	private byte[] value_;
	private BinaryValue() {
	}
	@Override
	public DataType getDataType() {
		return BasicType.BINARY;
	}
	public byte[] getValue() {
		return this.value_;
	}
	public static BinaryValue of(byte[] value) {
		BinaryValue v = new BinaryValue();
		v.value_ = value;
		return v;
	}
	public static BinaryValue ofNullable(byte[] value) {
		return (value == null) ? null : BinaryValue.of(value);
	}
	@Override
	public String toString() {
		return com.sap.xscript.core.Base16Binary.format(this.value_);
	}
	/**
	 * The held value; null or a value of another class is a CastException.
	 */
	public static byte[] unwrap(DataValue value) {
		if (!(value instanceof BinaryValue)) {
			throw CastException.cannotCast(value, "com.sap.xscript.data.BinaryValue");
		}
		return ((BinaryValue)value).value_;
	}
}
