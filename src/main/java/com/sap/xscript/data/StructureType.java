package com.sap.xscript.data;

import com.sap.xscript.core.CharBuffer;
import com.sap.xscript.core.UsageException;

/**
 * Base of the complex and entity types: named properties in declaration order (each property's id
 * is its index), split into structural, navigation and stream properties.
 */
public abstract class StructureType extends DataType {
	private String localName_ = "";
	private StructureType baseType_;
	private PropertyInfoList propertyList_ = new PropertyInfoList();
	private PropertyInfoMap propertyMap_ = new PropertyInfoMap();
	private PropertyInfoList structuralProperties_ = new PropertyInfoList();
	private PropertyInfoList navigationProperties_ = new PropertyInfoList();
	private PropertyInfoList streamProperties_ = new PropertyInfoList();
	private AnnotationList annotationList_ = new AnnotationList();
	private boolean openType_ = false;
	private boolean extension_ = false;
	private boolean removed_ = false;
	private boolean canBeRemoved_ = false;
	protected StructureType(int code) {
		super(code, "");
	}
	/**
	 * Appends the property: it gets the next id and this type as its owner. A property of a base
	 * type, added first in the same order, keeps its id and owner. A property of the same name is
	 * a UsageException.
	 */
	public void addProperty(PropertyInfo property) {
		if (this.propertyMap_.has(property.getName())) {
			throw UsageException.withMessage(CharBuffer.join5("Duplicate property '", property.getName(), "' in type '", this.getName(), "'."));
		}
		if (property.getOwningType().length() == 0) {
			property.setId(this.propertyList_.length());
			property.setOwningType(this.getName());
		}
		this.propertyList_.add(property);
		this.propertyMap_.set(property.getName(), property);
		if (property.isNavigation()) {
			this.navigationProperties_.add(property);
		} else {
			this.structuralProperties_.add(property);
		}
		if (property.isStream()) {
			this.streamProperties_.add(property);
		}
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
	/**
	 * The name without the namespace.
	 */
	public String getLocalName() {
		return this.localName_;
	}
	public PropertyInfoList getNavigationProperties() {
		return this.navigationProperties_;
	}
	/**
	 * The property of that name; an unknown name is a UsageException.
	 */
	public PropertyInfo getProperty(String name) {
		PropertyInfo property = this.propertyMap_.get(name);
		if (property == null) {
			throw UsageException.withMessage(CharBuffer.join5("Property '", name, "' not found in type '", this.getName(), "'."));
		}
		return property;
	}
	public PropertyInfoList getPropertyList() {
		return this.propertyList_;
	}
	public PropertyInfoMap getPropertyMap() {
		return this.propertyMap_;
	}
	/**
	 * The namespace-qualified name, which is also the type's name.
	 */
	public String getQualifiedName() {
		return this.getName();
	}
	public PropertyInfoList getStreamProperties() {
		return this.streamProperties_;
	}
	public PropertyInfoList getStructuralProperties() {
		return this.structuralProperties_;
	}
	public boolean isExtension() {
		return this.extension_;
	}
	public boolean isOpenType() {
		return this.openType_;
	}
	public void setBaseType(StructureType value) {
		this.baseType_ = value;
	}
	public void setExtension(boolean value) {
		this.extension_ = value;
	}
	/**
	 * Sets the local name and the namespace-qualified name.
	 */
	public void setNames(String localName, String qualifiedName) {
		this.localName_ = localName;
		this.setName(qualifiedName);
	}
	public void setOpenType(boolean value) {
		this.openType_ = value;
	}
	public void setPropertyList(PropertyInfoList value) {
		this.propertyList_ = value;
	}
	public void setRemoved(boolean value) {
		this.removed_ = value;
	}
	public void setStreamProperties(PropertyInfoList value) {
		this.streamProperties_ = value;
	}
}
