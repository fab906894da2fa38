/*
 * Parses XML text into a tree of XmlElement nodes and writes it back with an XML declaration.
 * parseMixed feeds the text to a SAX parser with a handler that keeps a stack of open elements.
 * Each new element is attached to the element on top of the stack, or becomes the root when the
 * stack is empty. Character data is buffered and flushed into the innermost open element at each
 * start or end tag.
 */
package com.sap.xscript.xml;

import com.sap.xscript.core.CharBuffer;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * An XML document: its root element.
 */
public class XmlDocument {
	private XmlElement rootElement_;
	public XmlDocument() {
	}
	public XmlElement getRootElement() {
		return this.rootElement_;
	}
	/**
	 * Parses the text. Without mixed content, text that is only white space between elements is
	 * dropped. Text that is not well-formed XML is an XmlException.
	 */
	public static XmlDocument parseMixed(String text, final boolean mixed) {
		// The handler captures these locals; the stack's top is always the innermost element not
		// yet closed.
		final XmlDocument document = new XmlDocument();
		final ArrayList<XmlElement> open = new ArrayList<XmlElement>();
		// SAX may split one run of text over several characters calls, so pieces are gathered here
		// until the next tag.
		final StringBuilder pending = new StringBuilder();
		DefaultHandler handler = new DefaultHandler() {
			@Override
			public void characters(char[] ch, int start, int length) {
				pending.append(ch, start, length);
			}
			@Override
			public void endElement(String uri, String localName, String qName) {
				// The flush comes before the pop, so the text just before a closing tag goes to
				// the element being closed.
				this.flush();
				open.remove(open.size() - 1);
			}
			@Override
			public void startElement(String uri, String localName, String qName, Attributes attributes) {
				// Flushing first gives the text before a child tag to the parent, ahead of the
				// child in its node list.
				this.flush();
				XmlElement element = XmlElement.withName(qName);
				for (int i = 0; i < attributes.getLength(); i++) {
					element.addAttribute(attributes.getQName(i), attributes.getValue(i));
				}
				if (open.isEmpty()) {
					document.setRootElement(element);
				} else {
					open.get(open.size() - 1).addElement(element);
				}
				open.add(element);
			}
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				// External entities such as a DTD read as empty input, so the parser never opens
				// them.
				return new InputSource(new StringReader(""));
			}
			private void flush() {
				// Text outside the root is discarded because the stack is empty. Without mixed
				// content, "\n  " trims to length 0 and is dropped, while " a " is kept as
				// written.
				if (pending.length() != 0 && !open.isEmpty() && (mixed || pending.toString().trim().length() != 0)) {
					open.get(open.size() - 1).addText(pending.toString());
				}
				pending.setLength(0);
			}
		};
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// Without namespace handling, qName keeps names as written, such as "m:properties",
			// and xmlns declarations arrive as ordinary attributes.
			factory.setNamespaceAware(false);
			factory.newSAXParser().parse(new InputSource(new StringReader(text)), handler);
		} catch (SAXException e) {
			// All three failures become XmlException with the same "Invalid XML: " prefix.
			throw XmlException.withMessage(CharBuffer.join2("Invalid XML: ", e.getMessage()));
		} catch (java.io.IOException e) {
			throw XmlException.withMessage(CharBuffer.join2("Invalid XML: ", e.getMessage()));
		} catch (javax.xml.parsers.ParserConfigurationException e) {
			throw XmlException.withMessage(CharBuffer.join2("Invalid XML: ", e.getMessage()));
		}
		return document;
	}
	/**
	 * The document as XML text, with an XML declaration.
	 */
	@Override
	public String toString() {
		// A root element must have been set; on a new XmlDocument without one, this throws
		// NullPointerException.
		return CharBuffer.join2("<?xml version=\"1.0\" encoding=\"utf-8\"?>", this.rootElement_.toString());
	}
	public void setRootElement(XmlElement value) {
		this.rootElement_ = value;
	}
}
