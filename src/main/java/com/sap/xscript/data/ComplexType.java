package com.sap.xscript.data;

/**
 * A complex type (code 51).
 */
public class ComplexType extends StructureType {
	/**
	 * Stands for Edm.ComplexType, the abstract base of all complex types; compared by identity.
	 */
	public static final ComplexType abstractBase = ComplexType.named("ComplexType", "Edm.ComplexType");
	private ComplexTypeList subtypes_ = new ComplexTypeList();
	public ComplexType() {
		super(51);
	}
	/**
	 * The types directly derived from this one.
	 */
	public ComplexTypeList getSubtypes() {
		return this.subtypes_;
	}
	private static ComplexType named(String localName, String qualifiedName) {
		ComplexType t = new ComplexType();
		t.setNames(localName, qualifiedName);
		return t;
	}
}
