package com.sap.xscript.xml;

/**
 * A node of an XML tree: a text node, or an element (XmlElement).
 */
public class XmlNode {
	private String text_ = "";
	protected XmlNode() {
	}
	/**
	 * The text of a text node; an element gives the text of all its descendants.
	 */
	public String getText() {
		return this.text_;
	}
	static XmlNode withText(String text) {
		XmlNode node = new XmlNode();
		node.text_ = text;
		return node;
	}
}
