package com.sap.xscript.data;

import com.sap.xscript.core.GUID;

/**
 * A data value holding a GUID.
 */
public class GuidValue extends DataValue {
	private GUID value_;
	private GuidValue() {
	}
	@Override
	public DataType getDataType() {
		return BasicType.GUID_VALUE;
	}
	public GUID getValue() {
		return this.value_;
	}
	public static GuidValue of(GUID value) {
		GuidValue v = new GuidValue();
		v.value_ = value;
		return v;
	}
	/**
	 * The value of 8-4-4-4-12 hex digits (either case), or null if the text is not one.
	 */
	public static GuidValue parse(String text) {
		GUID guid = GUID.fromString(text);
		return (guid == null) ? null : GuidValue.of(guid);
	}
	@Override
	public String toString() {
		return this.value_.toString36();
	}
}
