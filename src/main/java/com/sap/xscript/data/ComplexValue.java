package com.sap.xscript.data;

/**
 * A value of a complex type.
 */
public class ComplexValue extends StructureBase {
	private ComplexType type_;
	private ComplexValue oldComplex_;
	private ComplexValue() {
	}
	/**
	 * The copy that rememberOld kept, or null.
	 */
	public ComplexValue getOldComplex() {
		return this.oldComplex_;
	}
	/**
	 * Keeps a copy of the current values, so that a patch can later leave out what is unchanged.
	 */
	public void rememberOld() {
		this.oldComplex_ = (ComplexValue)DataValue.cloneMutable(this);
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
