/*
 * Carries the parts of an OData error document as plain fields that are only set and read, with no
 * checks. Every field stays null until its setter runs.
 */
package com.sap.xscript.data;

/**
 * An OData error document: code, message (and its language), target, details and inner error.
 */
public class ErrorResponse {
	private String code_;
	private String message_;
	private String language_;
	private String target_;
	/**
	 * Nested error responses, so errors can form a tree; null (not ErrorResponseList.empty) until
	 * setDetails runs, so readers must check for null.
	 */
	private ErrorResponseList details_;
	/**
	 * The inner error is kept as a single string, not as structured fields.
	 */
	private String innerDetails_;
	public ErrorResponse() {
	}
	public String getCode() {
		return this.code_;
	}
	public ErrorResponseList getDetails() {
		return this.details_;
	}
	public String getInnerDetails() {
		return this.innerDetails_;
	}
	public String getLanguage() {
		return this.language_;
	}
	public String getMessage() {
		return this.message_;
	}
	public String getTarget() {
		return this.target_;
	}
	public void setCode(String value) {
		this.code_ = value;
	}
	public void setDetails(ErrorResponseList value) {
		this.details_ = value;
	}
	public void setInnerDetails(String value) {
		this.innerDetails_ = value;
	}
	public void setLanguage(String value) {
		this.language_ = value;
	}
	public void setMessage(String value) {
		this.message_ = value;
	}
	public void setTarget(String value) {
		this.target_ = value;
	}
}
