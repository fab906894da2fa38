package com.sap.smp.client.odata.exception;

/**
 * Base of the OData exceptions. The error code is public so that a caller can pass it on to
 * another exception of the same kind; its message is this exception's message.
 */
public class ODataException extends Exception {

	private static final long serialVersionUID = 1L;

	public final AbstractErrorCode errorCode;

	public ODataException(final AbstractErrorCode errorCode) {
		super(errorCode.getMessage());
		this.errorCode = errorCode;
	}

	public ODataException(final AbstractErrorCode errorCode, final Throwable cause) {
		super(errorCode.getMessage(), cause);
		this.errorCode = errorCode;
	}

	/**
	 * The detail follows the code's message, e.g. "Validation error: Illegal Navigation PropertyType".
	 */
	public ODataException(final AbstractErrorCode errorCode, final String detail) {
		super(errorCode.getMessage() + ": " + detail);
		this.errorCode = errorCode;
	}
}
