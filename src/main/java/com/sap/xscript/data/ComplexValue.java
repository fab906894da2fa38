package com.sap.xscript.data;

/**
 * A value of a complex type.
 */
public class ComplexValue extends StructureBase {
	private ComplexType type_;
	private ComplexValue() {
	}
	public ComplexType getComplexType() {
		return this.type_;
	}
	@Override
	public DataType getDataType() {
		return this.type_;
	}
	/**
	 * A value of the type with every property unset.
	 */
	public static ComplexValue ofType(ComplexType type) {
		ComplexValue value = new ComplexValue();
		value.type_ = type;
		value.dataInit();
		return value;
	}
}
