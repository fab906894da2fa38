/*
 * Defines a named type on top of a base type. It reuses the base type's code and passes the
 * qualified name to DataType as its name, so getQualifiedName returns getName. It also holds its
 * own annotation list and flags for extension, removal and whether it can be removed.
 */
package com.sap.xscript.data;

/**
 * A type definition: a named basic type derived from a basic type, with the same code.
 */
public class SimpleType extends DataType {
	private String localName_ = "";
	private DataType baseType_;
	private AnnotationList annotationList_ = new AnnotationList();
	private boolean extension_ = false;
	private boolean removed_ = false;
	private boolean canBeRemoved_ = false;
	public SimpleType(String localName, String qualifiedName, DataType baseType) {
		// The code is read from baseType before any field is set, so a null base type throws
		// NullPointerException here.
		super(baseType.getCode(), qualifiedName);
		this.localName_ = localName;
		this.baseType_ = baseType;
	}
	public AnnotationList getAnnotationList() {
		return this.annotationList_;
	}
	@Override
	public DataType getBaseType() {
		return this.baseType_;
	}
	public boolean getCanBeRemoved() {
		return this.canBeRemoved_;
	}
	public String getQualifiedName() {
		return this.getName();
	}
	public boolean isExtension() {
		return this.extension_;
	}
	public void setExtension(boolean value) {
		this.extension_ = value;
	}
	public void setRemoved(boolean value) {
		this.removed_ = value;
	}
}
