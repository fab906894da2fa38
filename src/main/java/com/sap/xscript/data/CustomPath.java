package com.sap.xscript.data;

/**
 * A property that an Atom entry carries in an Atom element (such as title, or author with child
 * name) instead of, or beside, m:properties.
 */
public class CustomPath {
	private PropertyInfo myProperty_;
	private String atomElement_;
	private String atomChild_;
	private boolean keepInContent_ = false;
	public CustomPath(PropertyInfo property, String atomElement, String atomChild, boolean keepInContent) {
		this.myProperty_ = property;
		this.atomElement_ = atomElement;
		this.atomChild_ = atomChild;
		this.keepInContent_ = keepInContent;
	}
	/**
	 * The child element within the Atom element, or null for the element itself.
	 */
	public String getAtomChild() {
		return this.atomChild_;
	}
	public String getAtomElement() {
		return this.atomElement_;
	}
	public boolean getKeepInContent() {
		return this.keepInContent_;
	}
	public PropertyInfo getMyProperty() {
		return this.myProperty_;
	}
}
