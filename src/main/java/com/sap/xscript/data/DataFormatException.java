package com.sap.xscript.data;

/**
 * Thrown when the text of a value or document does not have the expected format. The message and the cause can be set after construction.
 */
public class DataFormatException extends RuntimeException {
	private String message_;
	private RuntimeException cause_;
	protected DataFormatException(String message, Throwable cause) {
		super(message, cause);
		this.message_ = message;
	}
	public DataFormatException() {
		super();
	}
	@Override
	public synchronized Throwable getCause() {
		return (this.cause_ != null) ? this.cause_ : super.getCause();
	}
	@Override
	public String getMessage() {
		if (this.message_ == null && this.getCause() != null) {
			return this.getCause().getMessage();
		}
		return this.message_;
	}
	public void setCause(RuntimeException value) {
		this.cause_ = value;
	}
	public void setMessage(String value) {
		this.message_ = value;
	}
}
