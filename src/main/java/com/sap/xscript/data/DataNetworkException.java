package com.sap.xscript.data;

/**
 * Thrown when a network address or exchange fails. The message and the cause can be set after construction.
 */
public class DataNetworkException extends RuntimeException {
	private String message_;
	private RuntimeException cause_;
	protected DataNetworkException(String message, Throwable cause) {
		super(message, cause);
		this.message_ = message;
	}
	public DataNetworkException() {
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
