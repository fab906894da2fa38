package com.sap.xscript.data;

import com.sap.xscript.core.CharBuffer;
import com.sap.xscript.core.UsageException;

/**
 * An enumeration type (code 17): named members over an integer base type.
 */
public class EnumType extends DataType {
	private String localName_ = "";
	private DataType baseType_ = BasicType.INT;
	private EnumValueList memberList_ = new EnumValueList();
	private AnnotationList annotationList_ = new AnnotationList();
	private boolean flags_ = false;
	private boolean extension_ = false;
	private boolean removed_ = false;
	private boolean canBeRemoved_ = false;
	public EnumType(String localName, String qualifiedName) {
		super(17, qualifiedName);
		this.localName_ = localName;
	}
	/**
	 * Appends a member of this type with the name and value.
	 */
	public EnumValue addMember(String name, long value) {
		EnumValue member = new EnumValue(this, name, value);
		this.memberList_.add(member);
		return member;
	}
	/**
	 * The member of that name, or null.
	 */
	public EnumValue findMember(String name) {
		for (int i = 0; i < this.memberList_.length(); i++) {
			EnumValue member = this.memberList_.get(i);
			if (member.getName().equals(name)) {
				return member;
			}
		}
		return null;
	}
	public AnnotationList getAnnotationList() {
		return this.annotationList_;
	}
	/**
	 * The underlying integer type (Edm.Int32 unless the metadata names another).
	 */
	@Override
	public DataType getBaseType() {
		return this.baseType_;
	}
	public boolean getCanBeRemoved() {
		return this.canBeRemoved_;
	}
	public String getLocalName() {
		return this.localName_;
	}
	/**
	 * The member of that name; an unknown name is a UsageException.
	 */
	public EnumValue getMember(String name) {
		EnumValue member = this.findMember(name);
		if (member == null) {
			throw UsageException.withMessage(CharBuffer.join5("Enumeration member '", name, "' not found in type '", this.getName(), "'."));
		}
		return member;
	}
	public EnumValueList getMemberList() {
		return this.memberList_;
	}
	/**
	 * The namespace-qualified name, which is also the type's name.
	 */
	public String getQualifiedName() {
		return this.getName();
	}
	public boolean isExtension() {
		return this.extension_;
	}
	public boolean isFlags() {
		return this.flags_;
	}
	public void setBaseType(DataType value) {
		this.baseType_ = value;
	}
	public void setExtension(boolean value) {
		this.extension_ = value;
	}
	public void setFlags(boolean value) {
		this.flags_ = value;
	}
	public void setRemoved(boolean value) {
		this.removed_ = value;
	}
}
