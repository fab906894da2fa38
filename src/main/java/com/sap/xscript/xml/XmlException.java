/*
 * An XML parse error that is also a data format error; withMessage builds one without a cause and
 * then sets its message explicitly.
 */
package com.sap.xscript.xml;

import com.sap.xscript.data.DataFormatException;

/**
 * Thrown when a text is not well-formed XML.
 */
public class XmlException extends DataFormatException {
	protected XmlException(String message, Throwable cause) {
		super(message, cause);
	}
	public XmlException() {
		super();
	}
	public static XmlException withMessage(String message) {
		XmlException exception = new XmlException(message, null);
		exception.setMessage(message);
		return exception;
	}
}
