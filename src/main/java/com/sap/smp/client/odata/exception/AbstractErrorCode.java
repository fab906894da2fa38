package com.sap.smp.client.odata.exception;

/**
 * Common face of the error code enums of the OData exceptions: each code carries its message.
 */
public interface AbstractErrorCode {

	String getMessage();
}
