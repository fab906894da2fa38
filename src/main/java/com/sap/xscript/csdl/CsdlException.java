package com.sap.xscript.csdl;

import com.sap.xscript.data.DataFormatException;

/**
 * Thrown when a metadata document cannot be parsed, or when a newer one is not compatible with
 * an older one.
 */
public class CsdlException extends DataFormatException {
	protected CsdlException(String message, Throwable cause) {
		super(message, cause);
	}
	public CsdlException() {
		super();
	}
	public static CsdlException withMessage(String message) {
		CsdlException exception = new CsdlException(message, null);
		exception.setMessage(message);
		return exception;
	}
}
