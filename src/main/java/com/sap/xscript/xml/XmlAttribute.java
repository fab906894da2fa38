package com.sap.xscript.xml;

/**
 * An attribute of an XML element: its name as written (with any prefix) and its value.
 */
public class XmlAttribute {
	private String name_ = "";
	private String value_ = "";
	public XmlAttribute(String name, String value) {
		this.name_ = name;
		this.value_ = value;
	}
	/**
	 * The name without its prefix.
	 */
	public String getLocalName() {
		return XmlElement.localPart(this.name_);
	}
	public String getName() {
		return this.name_;
	}
	public String getValue() {
		return this.value_;
	}
}
