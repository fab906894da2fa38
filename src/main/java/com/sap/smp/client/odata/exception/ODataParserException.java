/*
 * Adds the parser's error codes to ODataException; each constructor needs a cause or a detail text
 * along with the code.
 */
package com.sap.smp.client.odata.exception;

/**
 * Thrown when a payload or the metadata cannot be read or written.
 */
public class ODataParserException extends ODataException {

	private static final long serialVersionUID = 1L;

	public static enum ErrorCode implements AbstractErrorCode {
		DataSerializationError("Data serialization error"),
		DataDeserializationError("Data deserialization error"),
		MetadataDeserializationError("Metadata deserialization error"),
		ValidationError("Validation error"),
		InternalError("Internal parser error"),
		ODataErrorDeserializationError("OData error deserialization error");

		private final String message;

		ErrorCode(final String message) {
			this.message = message;
		}

		@Override
		public String getMessage() {
			return message;
		}
	}

	/**
	 * The message is the code's text alone; the cause is kept as the exception's cause.
	 */
	public ODataParserException(final ErrorCode errorCode, final Throwable cause) {
		super(errorCode, cause);
	}

	/**
	 * The message becomes the code's text, a colon and the detail, e.g. ValidationError with
	 * detail "bad key" gives "Validation error: bad key".
	 */
	public ODataParserException(final ErrorCode errorCode, final String detail) {
		super(errorCode, detail);
	}
}
