/*
 * Checks how ODataNetworkException builds its message: the error code's text comes first, then any
 * status code and message from AdditionalNetworkExceptionInfo, or, when no info is given, whatever
 * the cause contributes.
 */
package com.sap.smp.client.odata.exception;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.sap.smp.client.odata.exception.ODataNetworkException.AdditionalNetworkExceptionInfo;
import com.sap.smp.client.odata.exception.ODataNetworkException.ErrorCode;

public class ODataNetworkExceptionTest {

	/**
	 * Text the ResponseError code's message starts with; the appended parts are compared against
	 * it.
	 */
	private static final String RESPONSE_ERROR = "Unknown network response error occured";

	@Test
	public void messageCarriesOwnInfoElseTheCauses() {
		AdditionalNetworkExceptionInfo info = new AdditionalNetworkExceptionInfo("404", "Not found", null);
		// Each part is appended as " , name: value", with the status code before the message.
		assertEquals(RESPONSE_ERROR + " , statusCode: 404 , message: Not found",
				new ODataNetworkException(ErrorCode.ResponseError, info).getMessage());
		// A null or "null" part is left out.
		assertEquals(RESPONSE_ERROR + " , statusCode: 500",
				new ODataNetworkException(ErrorCode.ResponseError, new AdditionalNetworkExceptionInfo("500", "null", null))
						.getMessage());

		// Used as a cause, this exception lends its status code and message to the outer one,
		// whose own NetworkError text still leads.
		ODataNetworkException inner = new ODataNetworkException(ErrorCode.ResponseError, info);
		assertEquals("Unknown network error occured , statusCode: 404 , message: Not found",
				new ODataNetworkException(ErrorCode.NetworkError, inner).getMessage());
		// A plain cause contributes its own message, which ends the outer one.
		assertTrue(new ODataNetworkException(ErrorCode.NetworkError, new java.io.IOException("Connection refused"))
				.getMessage().endsWith("Connection refused"));
		// A cause without info adds nothing, so only the NetworkError text is left.
		assertEquals("Unknown network error occured",
				new ODataNetworkException(ErrorCode.NetworkError, new ODataNetworkException(ErrorCode.InternalError)).getMessage());
	}
}
