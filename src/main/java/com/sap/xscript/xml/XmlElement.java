/*
 * Holds an element's name as written, its attributes, and child nodes that are elements or text.
 * XmlDocument.parseMixed builds the tree with the chaining add methods. Callers query it by local
 * name and serialize it with toString, which recurses through the children. Lists from
 * getAttributes and getChildNodes are the element's own, so changes to them change the element.
 */
package com.sap.xscript.xml;

import com.sap.xscript.core.CharBuffer;

/**
 * An XML element. Names are kept as written (prefix:local); the lookups by name compare local
 * names only, whatever the prefix.
 */
public class XmlElement extends XmlNode {
	private String name_ = "";
	private XmlAttributeList attributes_ = new XmlAttributeList();
	private XmlNodeList childNodes_ = new XmlNodeList();
	/**
	 * Elements are created only through withName.
	 */
	private XmlElement() {
	}
	public XmlElement addAttribute(String name, String value) {
		this.attributes_.add(new XmlAttribute(name, value));
		return this;
	}
	public XmlElement addElement(XmlElement child) {
		this.childNodes_.add(child);
		return this;
	}
	public XmlElement addText(String text) {
		this.childNodes_.add(XmlNode.withText(text));
		return this;
	}
	/**
	 * The child elements of that local name.
	 */
	public XmlElementList elementsNamed(String localName) {
		XmlElementList result = new XmlElementList();
		for (int i = 0; i < this.childNodes_.length(); i++) {
			XmlNode node = this.childNodes_.get(i);
			// Only the local part is compared, so "m:properties" matches a lookup for
			// "properties".
			if (node instanceof XmlElement && ((XmlElement)node).getLocalName().equals(localName)) {
				result.add((XmlElement)node);
			}
		}
		return result;
	}
	/**
	 * The value of the (first) attribute of that local name, or null.
	 */
	public String getAttribute(String localName) {
		for (int i = 0; i < this.attributes_.length(); i++) {
			XmlAttribute attribute = this.attributes_.get(i);
			// localPart("xmlns:d") is "d", so without this test getAttribute("d") would return a
			// namespace URI. Any name starting with "xmlns" is skipped.
			if (attribute.getLocalName().equals(localName) && !attribute.getName().startsWith("xmlns")) {
				return attribute.getValue();
			}
		}
		return null;
	}
	public XmlAttributeList getAttributes() {
		return this.attributes_;
	}
	public XmlNodeList getChildNodes() {
		return this.childNodes_;
	}
	/**
	 * The first child element of that local name, or null.
	 */
	public XmlElement getElement(String localName) {
		XmlElementList list = this.elementsNamed(localName);
		// The full matching list is built, then only its first entry is used.
		return (list.length() == 0) ? null : list.get(0);
	}
	public XmlElementList getElements() {
		XmlElementList result = new XmlElementList();
		for (int i = 0; i < this.childNodes_.length(); i++) {
			XmlNode node = this.childNodes_.get(i);
			if (node instanceof XmlElement) {
				result.add((XmlElement)node);
			}
		}
		return result;
	}
	public String getLocalName() {
		return XmlElement.localPart(this.name_);
	}
	public String getName() {
		return this.name_;
	}
	@Override
	public String getText() {
		CharBuffer buffer = new CharBuffer();
		for (int i = 0; i < this.childNodes_.length(); i++) {
			// Child elements contribute their own getText, so the result joins all text below this
			// element in document order.
			buffer.append(this.childNodes_.get(i).getText());
		}
		return buffer.toString();
	}
	/**
	 * The given list is stored as it is, so later changes to it change this element.
	 */
	public void setAttributes(XmlAttributeList value) {
		this.attributes_ = value;
	}
	/**
	 * The element as XML text: its attributes and child nodes, with the markup characters of text
	 * and attribute values escaped.
	 */
	@Override
	public String toString() {
		CharBuffer buffer = new CharBuffer();
		buffer.append(CharBuffer.join2("<", this.name_));
		for (int i = 0; i < this.attributes_.length(); i++) {
			XmlAttribute attribute = this.attributes_.get(i);
			buffer.append(CharBuffer.join5(" ", attribute.getName(), "=\"", XmlElement.escape(attribute.getValue(), true), "\""));
		}
		// With no child nodes the element closes itself, as in <a x="1"/>.
		if (this.childNodes_.length() == 0) {
			buffer.append("/>");
			return buffer.toString();
		}
		buffer.append(">");
		for (int i = 0; i < this.childNodes_.length(); i++) {
			XmlNode node = this.childNodes_.get(i);
			// Elements are written recursively; other child nodes are written as escaped text.
			buffer.append((node instanceof XmlElement) ? node.toString() : XmlElement.escape(node.getText(), false));
		}
		buffer.append(CharBuffer.join3("</", this.name_, ">"));
		return buffer.toString();
	}
	private static String escape(String text, boolean attribute) {
		// "&" is replaced first. Replacing it later would turn the "&lt;" made from "<" into
		// "&amp;lt;".
		String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		// Attribute values are written inside double quotes, so only they need the quote escaped.
		return attribute ? escaped.replace("\"", "&quot;") : escaped;
	}
	public static XmlElement withName(String name) {
		XmlElement element = new XmlElement();
		element.name_ = name;
		return element;
	}
	static String localPart(String name) {
		int colon = name.indexOf(':');
		// Only the first colon splits the name: "a:b:c" gives "b:c", and a name without a colon is
		// returned whole.
		return (colon == -1) ? name : name.substring(colon + 1);
	}
}
