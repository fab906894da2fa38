package com.sap.smp.client.odata;

/**
 * The error a service sends back in place of the expected payload.
 */
public interface ODataError extends ODataPayload {

	String getCode();

	String getMessage();
}
